package com.hp.tis.ewo.siteminder;

/** Implementation of {@link ISiteMinderSettings} interface.
 * All settings are held in static fields and are shared by every instance.
 */
public abstract class SiteMinderSettingsImpl implements ISiteMinderSettings {

   /**
    * Set only by subclasses. Nothing in this class reads or writes it beyond isInitialized, so the
    * flag means whatever the subclass decides.
    */
   protected static boolean initialized = false;

   /**
    * Are we using SiteMinder authentication?
    */
   private static boolean siteMinderActive = false;

   /**
    * portion of the URL, which will trigger the login
    */
   private static String authURLPattern;

   /**
    * SiteMinder form identifier
    */
   private static String form;

   /**
    * SiteMinder form user identifier
    */
   private static String formUser = "core_cfg.AccessGateway.SiteMinder.formUser";

   /**
    * SiteMinder form password identifier
    */
   private static String formPassword = "core_cfg.AccessGateway.SiteMinder.formPassword";

   /**
    * SiteMinder form 'submit' name
    */
   private static String formSubmit;

   /**
    * SiteMinder form credential cookie identifier.
    */
   private static String formCredCookie = "FORMCRED";

   /**
    * SiteMinder session cookie identifier.
    */
   private static String sessionCookie = "SMSESSION";

   /**
    * {@inheritDoc}
    */
   public String getAuthURLPattern() {
      return authURLPattern;
   }

   /**
    * {@inheritDoc}
    */
   public String getForm() {
      return form;
   }

   /**
    * {@inheritDoc}
    */
   public String getFormCredCookie() {
      return formCredCookie;
   }

   /**
    * {@inheritDoc}
    */
   public String getFormPassword() {
      return formPassword;
   }

   /**
    * {@inheritDoc}
    */
   public String getFormSubmit() {
      return formSubmit;
   }

   /**
    * {@inheritDoc}
    */
   public String getFormUser() {
      return formUser;
   }

   public boolean isInitialized() {
      return initialized;
   }

   /**
    * {@inheritDoc}
    */
   public String getSessionCookie() {
      return sessionCookie;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isSiteMinderActive() {
      return siteMinderActive;
   }

   public void setAuthURLPattern(String authURLPattern) {
      // All setters write static fields, so a change through any instance is seen by every
      // instance.
      SiteMinderSettingsImpl.authURLPattern = authURLPattern;
   }

   public void setForm(String form) {
      SiteMinderSettingsImpl.form = form;
   }

   public void setFormCredCookie(String formCredCookie) {
      SiteMinderSettingsImpl.formCredCookie = formCredCookie;
   }

   /**
    * set FormCredCookie and use default if has no value and indicated to use
    * default value on empty.
    * 
    * @param formCredCookie
    * @param defaultIfEmpty
    *           - <code>true</code> to indicate to use default value on empty,
    *           <code>false</code> otherwise.
    */
   public void setFormCredCookie(String formCredCookie, boolean defaultIfEmpty) {
      // With defaultIfEmpty true, null or "" is replaced by the fallback string. With false, the
      // value is stored as given, even null.
      SiteMinderSettingsImpl.formCredCookie = defaultOnEmpty(defaultIfEmpty,
            formCredCookie, "FORMCRED");
   }

   public void setFormPassword(String formPassword) {
      SiteMinderSettingsImpl.formPassword = formPassword;
   }

   /**
    * set FormPassword and use default if has no value and indicated to use
    * default value on empty.
    * 
    * @param formPassword
    * @param defaultIfEmpty
    *           - <code>true</code> to indicate to use default value on empty,
    *           <code>false</code> otherwise.
    */
   public void setFormPassword(String formPassword, boolean defaultIfEmpty) {
      // Example: setFormPassword("", true) stores "PASSWORD", while setFormPassword("", false)
      // stores "".
      SiteMinderSettingsImpl.formPassword = defaultOnEmpty(defaultIfEmpty,
            formPassword, "PASSWORD");
   }

   public void setFormSubmit(String formSubmit) {
      SiteMinderSettingsImpl.formSubmit = formSubmit;
   }

   public void setFormUser(String formUsername) {
      SiteMinderSettingsImpl.formUser = formUsername;
   }

   /**
    * set FormUsername and use default if has no value and indicated to use
    * default value on empty.
    * 
    * @param formUsername
    * @param defaultIfEmpty
    *           - <code>true</code> to indicate to use default value on empty,
    *           <code>false</code> otherwise.
    */
   public void setFormUser(String formUsername, boolean defaultIfEmpty) {
      // Example: setFormUser(null, true) stores "USER".
      SiteMinderSettingsImpl.formUser = defaultOnEmpty(defaultIfEmpty,
            formUsername, "USER");
   }

   public void setSessionCookie(String sessionCookie) {
      SiteMinderSettingsImpl.sessionCookie = sessionCookie;
   }

   /**
    * set SessionCookie and use default if has no value and indicated to use
    * default value on empty.
    * 
    * @param sessionCookie
    * @param defaultIfEmpty
    *           - <code>true</code> to indicate to use default value on empty,
    *           <code>false</code> otherwise.
    */
   public void setSessionCookie(String sessionCookie, boolean defaultIfEmpty) {
      // The fallback matches the field's initial value, so an empty value with defaultIfEmpty true
      // restores the starting cookie name.
      SiteMinderSettingsImpl.sessionCookie = defaultOnEmpty(defaultIfEmpty,
            sessionCookie, "SMSESSION");
   }

   public void setSiteMinderActive(boolean siteMinderActive) {
      SiteMinderSettingsImpl.siteMinderActive = siteMinderActive;
   }

   private boolean hasValue(String string) {
      return string != null && string.length() != 0;
   }

   /**
    * Returns the default only when both defaultIfEmpty is true and the string is null or
    * zero-length. Whitespace-only strings count as having a value.
    */
   private String defaultOnEmpty(boolean defaultIfEmpty, String string,
         String defaultString) {
      if ((defaultIfEmpty) && (!hasValue(string))) {
         return defaultString;
      } else
         return string;
   }

}
