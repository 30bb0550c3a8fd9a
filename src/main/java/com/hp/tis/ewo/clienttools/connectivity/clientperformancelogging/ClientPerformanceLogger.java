/*
 * Collects traffic statistics reported by byte-counting streams and sends the enabled ones as
 * X-CPL_* request headers on an outgoing HttpURLConnection.
 * setClientPerformanceLoggingConfiguration reads a map of header values, switches logging on or
 * off and picks which metrics to send. update feeds each exchange's bytes and time from
 * ByteCountInputStream or ByteCountOutputStream sources into the ClientPerformanceLoggingData
 * counters. setClientPerformanceLoggingResults then writes the headers and resets those counters.
 * The on/off switch is static, so every instance shares it, while the counters and per-metric
 * flags belong to one instance.
 */
package com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging;

import com.hp.tis.ewo.clienttools.services.ConfigAnalyzer;
import com.hp.tis.ewo.clienttools.xcore.streams.ByteCountInputStream;
import com.hp.tis.ewo.clienttools.xcore.streams.ByteCountOutputStream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;

public class ClientPerformanceLogger
  implements ClientPerformanceLoggerObserver
{
  /**
   * Counters gathered since the last call to setClientPerformanceLoggingResults.
   */
  private ClientPerformanceLoggingData clientPerformanceLoggingData;
  /**
   * Static, so one configuration or setClientPerformanceLogger call turns logging on or off for
   * every instance.
   */
  private static boolean isClientLoggingEnabled = false;

  /**
   * Each logger gets its own counters, starting at zero.
   */
  public ClientPerformanceLogger() {
    this.clientPerformanceLoggingData = new ClientPerformanceLoggingData();
  }

  /**
   * Per-metric flags start false and change only while logging is enabled in
   * setClientPerformanceLoggingConfiguration.
   */
  private boolean logDownloadBandwith = false;
  private boolean logNumberOfRequests = false;
  private boolean logReceivedBytes = false;
  private boolean logResponseTime = false;
  private boolean logSendBytes = false;
  private boolean logUploadBandwith = false;
  private boolean logClientLanguage = false;
  private boolean logClientArchitecture = false;
  private boolean logFreeDiskSpace = false;
  private boolean logJavaVersion = false;
  private boolean logOperatingSystem = false;

  /**
   * Adds received bytes only; unlike update, no response time is added.
   */
  public void addInputStreamBytes(long inputBytes)
  {
    this.clientPerformanceLoggingData.addInputBytes(inputBytes);
  }

  /**
   * Also counts one request, because addOutputBytes increments the request counter.
   */
  public void addOutputStreamBytes(long outputBytes) {
    this.clientPerformanceLoggingData.addOutputBytes(outputBytes);
  }

  /**
   * Adds one header for each enabled flag. The five environment values (disk space, language,
   * architecture, Java version, operating system) are sent once, and their flags are then cleared.
   * Traffic metrics are sent on every call until reconfigured. The final reset means each call
   * reports only the traffic since the previous call.
   */
  public HttpURLConnection setClientPerformanceLoggingResults(HttpURLConnection baseConnection) {
    ConfigAnalyzer configAnalyzer = new ConfigAnalyzer();

    if (this.logFreeDiskSpace) {
      try {
        // If reading the disk space fails, the stack trace is printed and the header is skipped,
        // but the flag is still cleared below.
        baseConnection.addRequestProperty("X-CPL_CLIENTS_FREE_DISKSPACE", configAnalyzer.getFreeDiskSpace().toString());
      } catch (IOException e) {
        e.printStackTrace();
      }
      this.logFreeDiskSpace = false;
    }
    if (this.logClientLanguage) {
      baseConnection.addRequestProperty("X-CPL_CLIENTS_LANGUAGE", configAnalyzer.getLanguage());
      this.logClientLanguage = false;
    }
    if (this.logClientArchitecture) {
      baseConnection.addRequestProperty("X-CPL_CLIENTARCHITECTURE", configAnalyzer.getArchitecture());
      this.logClientArchitecture = false;
    }
    if (this.logJavaVersion) {
      baseConnection.addRequestProperty("X-CPL_JAVAVERSION", configAnalyzer.getJavaVersion());
      this.logJavaVersion = false;
    }
    if (this.logOperatingSystem) {
      // Operating system name and patch level are joined by one space.
      baseConnection.addRequestProperty("X-CPL_OPERATING_SYSTEM", configAnalyzer.getOperatingSystem() + " " + configAnalyzer.getOsPatchlevel());
      this.logOperatingSystem = false;
    }
    if (this.logSendBytes) {
      baseConnection.addRequestProperty("X-CPL_SEND_BYTES", Long.toString(this.clientPerformanceLoggingData.getSendBytes()));
    }
    if (this.logReceivedBytes) {
      baseConnection.addRequestProperty("X-CPL_RECEIVED_BYTES", Long.toString(this.clientPerformanceLoggingData.getReceivedBytes()));
    }
    if (this.logNumberOfRequests) {
      baseConnection.addRequestProperty("X-CPL_NUMBER_REQUESTS", Long.toString(this.clientPerformanceLoggingData.getNumberRequests()));
    }
    if (this.logDownloadBandwith) {
      baseConnection.addRequestProperty("X-CPL_DOWNLOAD_BANDWITH", Long.toString(this.clientPerformanceLoggingData.getDownloadBandwith()));
    }
    if (this.logUploadBandwith) {
      baseConnection.addRequestProperty("X-CPL_UPLOAD_BANDWITH", Long.toString(this.clientPerformanceLoggingData.getUploadBandwith()));
    }
    if (this.logResponseTime) {
      baseConnection.addRequestProperty("X-CPL_RESPONSE_TIME", Long.toString(this.clientPerformanceLoggingData.getResponseTime()));
    }
    // The reset also stamps the time that isLogintervalPassed measures from.
    this.clientPerformanceLoggingData.resetLoggingData();
    return baseConnection;
  }

  /**
   * Values are compared through their string form, so a list value such as ["true"] prints as
   * [true]; cleanString strips the brackets before the metric flags are compared.
   */
  public void setClientPerformanceLoggingConfiguration(Map map)
  {
    // HTTP header names are matched without case
    Map<String, Object> headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    // Null keys are skipped; a key that is not a String throws ClassCastException.
    for (Object key : map.keySet()) {
      if (key != null) headers.put((String) key, map.get(key));
    }
    // From here on every lookup uses the case-insensitive copy.
    map = headers;
    Object isClientPerformanceLoggingEnabled = map.get("X-CPL_IS_CLIENT_PERFOMANCE_LOGGING_ENABLED");
    // A missing header, or any value other than [true] or [false], leaves the shared switch as it
    // was.
    if (isClientPerformanceLoggingEnabled != null) {
      if (isClientPerformanceLoggingEnabled.toString().equals("[true]")) {
        isClientLoggingEnabled = true;
      }
      else if (isClientPerformanceLoggingEnabled.toString().equals("[false]")) {
        isClientLoggingEnabled = false;
      }
    }
    // While disabled, the interval and metric flags are not touched and keep their earlier values.
    if (isClientLoggingEnabled)
    {
      String value;
      if (map.get("X-CPL_CLIENT_PERFORMANCE_LOGGING_INTERVAL") != null) {
        value = cleanString(map.get("X-CPL_CLIENT_PERFORMANCE_LOGGING_INTERVAL").toString());
        // For example "[60000]" becomes "60000" and then 60000 ms; a non-numeric value throws
        // NumberFormatException, and the flags after it are not read.
        long logging_interval = Long.parseLong(value);
        this.clientPerformanceLoggingData.setLogging_interval(logging_interval);
      }
      if (map.get("X-CPL_DOWNLOAD_BANDWITH") != null) {
        value = cleanString(map.get("X-CPL_DOWNLOAD_BANDWITH").toString());
        // A present header with any value but exactly "true" (case-sensitive) turns the flag off;
        // for example "[true, false]" cleans to "true, false" and disables it.
        this.logDownloadBandwith = value.equals("true");
      }
      if (map.get("X-CPL_NUMBER_REQUESTS") != null) {
        value = cleanString(map.get("X-CPL_NUMBER_REQUESTS").toString());
        this.logNumberOfRequests = value.equals("true");
      }
      if (map.get("X-CPL_RECEIVED_BYTES") != null) {
        value = cleanString(map.get("X-CPL_RECEIVED_BYTES").toString());
        this.logReceivedBytes = value.equals("true");
      }
      if (map.get("X-CPL_RESPONSE_TIME") != null) {
        value = cleanString(map.get("X-CPL_RESPONSE_TIME").toString());
        this.logResponseTime = value.equals("true");
      }
      if (map.get("X-CPL_SEND_BYTES") != null) {
        value = cleanString(map.get("X-CPL_SEND_BYTES").toString());
        this.logSendBytes = value.equals("true");
      }
      if (map.get("X-CPL_UPLOAD_BANDWITH") != null) {
        value = cleanString(map.get("X-CPL_UPLOAD_BANDWITH").toString());
        this.logUploadBandwith = value.equals("true");
      }
      if (map.get("X-CPL_CLIENTS_LANGUAGE") != null) {
        value = cleanString(map.get("X-CPL_CLIENTS_LANGUAGE").toString());
        this.logClientLanguage = value.equals("true");
      }
      if (map.get("X-CPL_CLIENTARCHITECTURE") != null) {
        value = cleanString(map.get("X-CPL_CLIENTARCHITECTURE").toString());
        this.logClientArchitecture = value.equals("true");
      }
      if (map.get("X-CPL_CLIENTS_FREE_DISKSPACE") != null) {
        value = cleanString(map.get("X-CPL_CLIENTS_FREE_DISKSPACE").toString());
        this.logFreeDiskSpace = value.equals("true");
      }
      if (map.get("X-CPL_JAVAVERSION") != null) {
        value = cleanString(map.get("X-CPL_JAVAVERSION").toString());
        this.logJavaVersion = value.equals("true");
      }
      if (map.get("X-CPL_OPERATING_SYSTEM") != null) {
        value = cleanString(map.get("X-CPL_OPERATING_SYSTEM").toString());
        this.logOperatingSystem = value.equals("true");
      }
    }
  }

  public boolean isClientPerformanceLoggingEnabled()
  {
    return isClientLoggingEnabled;
  }

  /**
   * Sets the shared static switch, so it affects all instances.
   */
  public void setClientPerformanceLogger(boolean loggingSettings) {
    isClientLoggingEnabled = loggingSettings;
  }

  /**
   * replaceAll takes a regex, hence the escaped brackets; every bracket is removed, so "[a][b]"
   * gives "ab".
   */
  private String cleanString(String dirtyString) {
    String dirtyString_ = dirtyString.replaceAll("\\[", "");
    dirtyString_ = dirtyString_.replaceAll("\\]", "");
    return dirtyString_;
  }

  public boolean isLogintervalPassed() {
    return this.clientPerformanceLoggingData.isLogintervalPassed();
  }

  /**
   * Input-stream exchanges add to received bytes, and output-stream exchanges add to sent bytes
   * and the request count. Both kinds add their time to the response time, and any other source is
   * ignored.
   */
  public void update(long exchangeTime, long exchangedBytes_, Object observableObject)
  {
    if (ByteCountInputStream.class.isInstance(observableObject)) {
      this.clientPerformanceLoggingData.addInputBytes(exchangedBytes_);
      this.clientPerformanceLoggingData.addResponseTime(exchangeTime);
    }
    else if (ByteCountOutputStream.class.isInstance(observableObject)) {
      this.clientPerformanceLoggingData.addOutputBytes(exchangedBytes_);
      this.clientPerformanceLoggingData.addResponseTime(exchangeTime);
    }
  }
}
