/*
 * Hands each result to the repository and only logs a failure, so nothing about a failed send
 * reaches the screen.
 */
package com.lorvevan.gmatesmartplus.msp.dataCollect;

import android.util.Log;

import com.lorvevan.gmatesmartplus.com.BaseCallBack;
import com.lorvevan.gmatesmartplus.msp.dataCollect.data.DataCollectRepositoryImp;

public class DataCollectPresenterImp implements DataCollectContract.Presenter {
    private static final String TAG = "DataCollectPresenter";

    private final DataCollectRepositoryImp repository;
    private DataCollectContract.ActivityView activityView;

    public DataCollectPresenterImp(DataCollectRepositoryImp repository) {
        this.repository = repository;
    }

    @Override
    public void setActivityView(DataCollectContract.ActivityView activityView) {
        this.activityView = activityView;
    }

    @Override
    public void saveResultData(DataCollectResultParams params) {
        // onFail can run on the repository's "DataCollectSend" thread, so it only writes to the
        // log.
        repository.saveResultData(params, new BaseCallBack() {
            @Override
            public void onFail(String message) {
                Log.e(TAG, "data collection send failed: " + message);
            }
        });
    }
}
