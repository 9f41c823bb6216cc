// Stand-in for the platform's class kd.bos.isv.ISVService: the current developer (ISV) id from a setting.
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id"));
    }

    public static class ISVInfo {
        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
