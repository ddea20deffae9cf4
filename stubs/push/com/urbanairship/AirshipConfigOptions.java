/*
 * Stand-in for Airship's AirshipConfigOptions (push SDK, not served here): only the members that
 * the app calls.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    public final boolean inProduction;

    AirshipConfigOptions(boolean inProduction) {
        this.inProduction = inProduction;
    }

    public static final class Builder {
        private boolean inProduction;

        /**
         * The real SDK reads airshipconfig.properties here; this app ships none, so nothing is read.
         */
        public Builder applyDefaultProperties(Context context) {
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(inProduction);
        }
    }
}
