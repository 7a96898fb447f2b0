/*
 * Value object naming a server's type, URL, data type and period in minutes, compared and hashed
 * by all four fields.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import java.net.URL;

public class ServerConfiguration {
    private String type;

    private String dataType;

    private int periodMinutes;

    private URL url;

    /**
     * The period used by the three-argument constructor.
     */
    private static final int DEFAULT_PERIOD_MINUTES = 5;

    public ServerConfiguration(String type, URL url, String dataType,
            int periodMinutes) {
        this.type = type;
        this.url = url;
        this.dataType = dataType;
        this.periodMinutes = periodMinutes;
    }

    public ServerConfiguration(String type, URL url, String dataType) {
        this(type, url, dataType, DEFAULT_PERIOD_MINUTES);
    }

    /**
     * Two configurations are equal when all four fields match, with null fields equal to each
     * other. URL.equals may resolve host names, so this comparison can perform network lookups.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null || other.getClass() != getClass()) {
            return false;
        }

        ServerConfiguration that = (ServerConfiguration) other;
        return (type == that.type || (type != null && type.equals(that.type)))
                && (url == that.url || (url != null && url.equals(that.url)))
                && (dataType == that.dataType || (dataType != null && dataType
                        .equals(that.dataType)))
                && periodMinutes == that.periodMinutes;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the multiplier 31, so equal configurations
        // hash alike. url.hashCode may resolve the host, like url.equals.
        int hash = 7;
        hash = 31 * hash + (type == null ? 0 : type.hashCode());
        hash = 31 * hash + (url == null ? 0 : url.hashCode());
        hash = 31 * hash + (dataType == null ? 0 : dataType.hashCode());
        hash = 31 * hash + periodMinutes;
        return hash;
    }

    @Override
    public String toString() {
        return "ServerConfiguration[type=" + type + ",urlString=" + url
                + ",dataType=" + dataType + ",periodMinutes=" + periodMinutes
                + "]";
    }

    /**
     * @return the periodMinutes
     */
    public int getPeriodMinutes() {
        return periodMinutes;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the url
     */
    public URL getUrl() {
        return url;
    }

    /**
     * @return the dataType
     */
    public String getDataType() {
        return dataType;
    }
}
