package com.dordadex.rsapinstall;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Shows the install check results and redraws a row whenever its InstallState property changes.
 */
public class CheckFragment extends Fragment {

    private InstallState state;
    private PropertyChangeListener stateListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Names must match those InstallState fires; any other property is ignored.
            if (evt.getPropertyName().equals("systemFilesInstalled"))
                updateFilesInstalled();
            if (evt.getPropertyName().equals("rilWrapperDescription"))
                updateRilWrapper();
            if (evt.getPropertyName().equals("socketConnectState"))
                updateSocketState();
            // The SIM row depends on both the state and the finished flag, so a change to either
            // redraws it.
            if (evt.getPropertyName().equals("simConnectState") || evt.getPropertyName().equals("simCheckFinished"))
                updateSimState();
            if (evt.getPropertyName().equals("simErrorString"))
                updateSimError();
        }
    };

    private void updateFilesInstalled() {
        // The whole fragment stays hidden unless the RIL type is valid and the system files are
        // installed.
        boolean prerequest = !(AppState.getRootStatus().getRilType() == RilDetector.RilType.INVALID || !state.isSystemFilesInstalled());
        getView().setVisibility(prerequest ? View.VISIBLE : View.GONE);
        ImageView image = (ImageView) getView().findViewById(R.id.imageFilesInstalled);
        image.setImageResource(state.isSystemFilesInstalled() ? R.drawable.ok : R.drawable.error);
    }

    private void updateRilWrapper() {
        String version = state.getRilWrapperDescription();
        TableRow row = (TableRow) getView().findViewById(R.id.rowRilWrapperVersion);
        // A null or empty description hides the row.
        if (TextUtils.isEmpty(version)) {
            row.setVisibility(View.GONE);
        }
        else {
            row.setVisibility(View.VISIBLE);
            TextView text = (TextView) getView().findViewById(R.id.textRilWrapperVersion);
            text.setText(version);
        }
    }

    private void updateSocketState() {
        TaskStateView state = (TaskStateView) getView().findViewById(R.id.stateSocket);
        state.setState(this.state.getSocketConnectState());
    }

    private void updateSimState() {
        TaskStateView state = (TaskStateView) getView().findViewById(R.id.stateSim);
        state.setState(this.state.getSimConnectState());

        // Show/hide retry button
        Button button = (Button) getView().findViewById(R.id.buttonRetry);
        // Retry appears only after a finished check that did not succeed, so it stays hidden while
        // a check runs.
        boolean showRetry = this.state.isSimCheckFinished() && this.state.getSimConnectState() != InstallStatus.SUCCESS;
        button.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    private void updateSimError() {
        String text = state.getSimErrorString();
        TableRow row = (TableRow) getView().findViewById(R.id.rowSimErrorState);
        if (TextUtils.isEmpty(text))
            row.setVisibility(View.GONE);
        else {
            row.setVisibility(View.VISIBLE);
            TextView simErrorText = (TextView) getView().findViewById(R.id.textSimErrorState);
            simErrorText.setText(text);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener reports only later changes, so every row is drawn once here from the
        // current values.
        state = AppState.getInstallState();
        state.addListener(stateListener);
        updateFilesInstalled();
        updateRilWrapper();
        updateSocketState();
        updateSimState();
        updateSimError();

        Button buttonRetry = (Button) getView().findViewById(R.id.buttonRetry);
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Results come back through stateListener, not from this call.
                state.startCheck();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.check, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Paired with the registration in onActivityCreated so no update reaches a destroyed view.
        state.removeListener(stateListener);
    }
}
