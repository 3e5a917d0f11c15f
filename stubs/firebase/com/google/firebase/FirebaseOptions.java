// Stand-in for Firebase (firebase-messaging is not served here): the options the app builds.
package com.google.firebase;

public final class FirebaseOptions {
    final String applicationId, apiKey, projectId, gcmSenderId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId; apiKey = builder.apiKey;
        projectId = builder.projectId; gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String applicationId, apiKey, projectId, gcmSenderId;
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public FirebaseOptions build() {
            // Rejects only a null or empty id; Firebase also rejects an application id made only
            // of whitespace.
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalStateException("ApplicationId must be set.");
            return new FirebaseOptions(this);
        }
    }
}
