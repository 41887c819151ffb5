/*
 * Event reporting firmware update progress as raw strings, each also parsed into an Integer when
 * it is a plain decimal number.
 */
package com.elmetor.android.events;

public class FirmwareUpdateProgressEvent extends PebbleBusEvent {

    public String progressValue;
    public Integer preConvertedProgressValue;
    public String maxProgressValue;
    public Integer preConvertedMaxProgressValue;

    /**
     * Only the current value is given here, so both max fields stay null.
     */
    public FirmwareUpdateProgressEvent(final String progressValue) {
        this.progressValue = progressValue;

        // Integer.parseInt throws NumberFormatException for null as well, so "42" gives 42, while
        // null, "42%" or " 42" give null.
        try {
            preConvertedProgressValue = Integer.parseInt(progressValue);
        } catch (NumberFormatException e) {
            preConvertedProgressValue = null;
        }
    }

    public FirmwareUpdateProgressEvent(final String progressValue, final String maxProgressValue) {
        this.progressValue = progressValue;
        this.maxProgressValue = maxProgressValue;

        try {
            preConvertedProgressValue = Integer.parseInt(progressValue);
        } catch (NumberFormatException e) {
            //noinspection nls
            preConvertedProgressValue = null;
        }

        try {
            preConvertedMaxProgressValue = Integer.parseInt(maxProgressValue);
        } catch (NumberFormatException e) {
            //noinspection nls
            preConvertedMaxProgressValue = null;
        }

    }

    /**
     *
     * @return A JSON string representation of this.
     */
    @Override
    public String toString() {
        // With progress "5" and max "10" this yields {"FirmwareUpdateProgressEvent":"5","10"}; a
        // null value prints as the quoted text null.
        @SuppressWarnings("nls")
        final String r =
                "{" + "\"" + this.getClass().getSimpleName() + "\"" + ":" + "\"" +
                (progressValue == null ? "null" : progressValue) + "\"" + ","
                + "\"" + (maxProgressValue == null ? "null" : maxProgressValue) + "\"" + "}" ;
        return r;
    }
}
