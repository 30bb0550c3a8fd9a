package com.hp.tis.ewo.siteminder;

/** Interface to the configuration and parameters required to interface with SiteMinder
 * 
 */
public interface ISiteMinderSettings {

   /**
    * @returns portion of the URL, which will trigger the login 
    */
   public String getAuthURLPattern();

   /** SiteMinder form identifier.
    * @returns the SiteMinder form identifier.
    */
   public String getForm();

   /** SiteMinder form credential cookie identifier.
    * @returns SiteMinder form credential cookie identifier.
    */
   public String getFormCredCookie();

   /** SiteMinder form password cookie identifier.
    * @returns SiteMinder form password cookie identifier.
    */
   public String getFormPassword();

   /** SiteMinder form 'submit' cookie identifier.
    * @returns SiteMinder form 'submit' cookie identifier.

    */
   public String getFormSubmit();

   /** SiteMinder form 'user' cookie identifier.
    * @returns SiteMinder form 'user' cookie identifier.
    */
   public String getFormUser();

   /** SiteMinder session cookie identifier.
    * @returns SiteMinder session cookie identifier.
    */
   public String getSessionCookie();

   /** Are we using SiteMinder authentication?
    * @returns flag indicating if we are using SiteMinder authentication
    */
   public boolean isSiteMinderActive();

}
