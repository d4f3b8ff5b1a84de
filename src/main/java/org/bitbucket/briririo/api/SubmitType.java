/*
 * Lists the kinds of file a submission can carry and maps each one to the lowercase name that the
 * HTTP client sends as the typeN form value next to the matching attachment.
 */
package org.bitbucket.briririo.api;

public enum SubmitType {
    SPEC {
        @Override
        public String getPublicName() {
            return "spec";
        }
    },
    COPYRIGHT {
        @Override
        public String getPublicName() {
            return "copyright";
        }
    },
    PATCH {
        @Override
        public String getPublicName() {
            return "patch";
        }
    },
    INCLUDE {
        @Override
        public String getPublicName() {
            return "include";
        }
    },
    BASE_SPEC {
        @Override
        public String getPublicName() {
            return "base-spec";
        }
    },
    MAN_PAGE {
        @Override
        public String getPublicName() {
            return "manpage";
        }
    },
    EXT_SOURCE {
        @Override
        public String getPublicName() {
            return "ext-source";
        }
    };

    /**
     * Each constant overrides this with a fixed string, so changing one changes what the service
     * receives for that kind of file.
     */
    public abstract String getPublicName();
}
