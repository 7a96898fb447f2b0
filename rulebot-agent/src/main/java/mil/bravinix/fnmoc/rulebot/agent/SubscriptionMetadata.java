package mil.bravinix.fnmoc.rulebot.agent;

/**
 * The actions a subscription asks for, read from its metadata part. Each action applies to the
 * files whose content type matches its MIME type pattern.
 */
public class SubscriptionMetadata {

    private Action[] actions;

    /**
     * @param actions the actions, in the order they are tried
     */
    public SubscriptionMetadata(Action[] actions) {
        this.actions = actions;
    }

    /**
     * @return the actions, in the order they are tried
     */
    public Action[] getActions() {
        return actions;
    }

    /**
     * One action: what to do (save or execute) with files of a MIME type.
     */
    public static class Action {

        private String mimeType;

        private String type;

        private String action;

        /**
         * @param mimeType regular expression matched against the content type
         * @param type     save or execute
         * @param action   the save pattern, or the command lines
         */
        public Action(String mimeType, String type, String action) {
            this.mimeType = mimeType;
            this.type = type;
            this.action = action;
        }

        /**
         * @return regular expression matched against the content type
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * @return save or execute
         */
        public String getType() {
            return type;
        }

        /**
         * @return the save pattern, or the command lines
         */
        public String getAction() {
            return action;
        }
    }
}
