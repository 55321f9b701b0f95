package kd.bos.entity.property.org;

/**
 * Stand-in for the host platform's principal relation config.
 */
public class OrgRelationConfig {
    private Trustee trustee;

    public Trustee getTrustee() {
        return trustee;
    }

    public void setTrustee(Trustee trustee) {
        this.trustee = trustee;
    }

    public static class Trustee {
        private String number;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }
}
