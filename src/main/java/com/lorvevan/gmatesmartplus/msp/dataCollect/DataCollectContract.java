package com.lorvevan.gmatesmartplus.msp.dataCollect;

/**
 * The result screen (ActivityView) hands a finished measurement to the Presenter, which sends it
 * to the data-collection server.
 */
public interface DataCollectContract {

    interface ActivityView {
    }

    interface Presenter {
        void setActivityView(ActivityView activityView);

        void saveResultData(DataCollectResultParams params);
    }
}
