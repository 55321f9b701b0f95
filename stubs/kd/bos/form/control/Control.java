package kd.bos.form.control;

/**
 * Stand-in for the host platform's control: its key.
 */
public class Control {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
