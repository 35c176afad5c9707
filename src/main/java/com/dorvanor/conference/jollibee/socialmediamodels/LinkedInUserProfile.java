package com.dorvanor.conference.jollibee.socialmediamodels;

/**
 * The LinkedIn profile answer (people/~), read with Gson; the app keeps the URL of the standard
 * profile request.
 */
public class LinkedInUserProfile {

    private String id;
    private SiteStandardProfileRequest siteStandardProfileRequest;

    public SiteStandardProfileRequest getSiteStandardProfileRequest() {
        return siteStandardProfileRequest;
    }

    @Override
    public String toString() {
        return "LinkedInUserProfile{" + id + ", " + (siteStandardProfileRequest != null ? siteStandardProfileRequest.url : null) + "}";
    }

    public static class SiteStandardProfileRequest {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
