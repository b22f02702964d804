package waco;

/**
 * WACO definition.
 */
public class wacodef {
        /**
         * descr can be null, for example when the list is saved with an empty description.
         */
        public String name;
        public String descr;

    /**
     * WACO definition in WACO list.
     * @param name WACO name
     * @param descr WACO description
     */
    public wacodef(String name, String descr) {
            this.name = name;
            this.descr = descr;
        }

}
