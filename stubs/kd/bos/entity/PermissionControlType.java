package kd.bos.entity;

/**
 * Stand-in for the host platform's permission control type.
 */
public class PermissionControlType {
    private boolean anonymousUserControl;

    public boolean isAnonymousUserControl() {
        return anonymousUserControl;
    }

    public void setAnonymousUserControl(boolean anonymousUserControl) {
        this.anonymousUserControl = anonymousUserControl;
    }
}
