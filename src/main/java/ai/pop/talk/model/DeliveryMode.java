package ai.pop.talk.model;

/**
 * The various delivery modes of a message - POP or SMS.
 */
public enum DeliveryMode {
    /**
     * The lowercase strings "sms" and "pop" differ from the constant names, so name() and
     * getDeliveryMode() are not interchangeable.
     */
    SMS {
        @Override
        public String getDeliveryMode() {
            return "sms";
        }
    },
    POP {
        @Override
        public String getDeliveryMode() {
            return "pop";
        }
    };

    /**
     * Returns the deliveryMode of the {@link DeliveryMode} object as a string.
     *
     * @return Returns the deliveryMode of the {@link DeliveryMode} object as a string.
     */
    public abstract String getDeliveryMode();
}
