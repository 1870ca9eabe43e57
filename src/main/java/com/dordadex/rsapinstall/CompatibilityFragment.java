package com.dordadex.rsapinstall;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Shows the device model, root state and RIL variant. Only the root state is refreshed live.
 */
public class CompatibilityFragment extends Fragment {

    private RootStatus rootStatus;

    private PropertyChangeListener rootListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            updateRootState();
        }
    };

    private void updateRootState() {
        final View view = getView();
        // The listener can fire while no view exists, and then there is nothing to update.
        if (view == null) {
            return;
        }

        final ImageView imageHwCompatible = (ImageView) view.findViewById(R.id.imageRootState);
        final TextView textHwCompatible = (TextView) view.findViewById(R.id.textRootState);

        if (rootStatus.isRooted()) {
            final String text = getText(R.string.yes).toString();
            // "(SuperSU)" is appended only when the device is rooted and SuperSU is found.
            textHwCompatible.setText(rootStatus.isSuperSuInstalled() ? text + " (SuperSU)" : text);
            imageHwCompatible.setImageResource(R.drawable.ok);
        } else {
            textHwCompatible.setText(R.string.no);
            imageHwCompatible.setImageResource(R.drawable.error);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootStatus = AppState.getRootStatus();

        TextView model = (TextView) getView().findViewById(R.id.textView_model2);
        model.setText(rootStatus.getDeviceModel());

        // Only "rooted" is watched; the model and RIL variant are drawn once below.
        rootStatus.addListener("rooted", rootListener);
        updateRootState();

        RilDetector.RilType type = rootStatus.getRilType();
        ImageView image = (ImageView) getView().findViewById(R.id.imageRilVariant);
        // INVALID shows the error icon and the incompatible text. Any other type shows its vendor
        // name.
        image.setImageResource(type == RilDetector.RilType.INVALID ? R.drawable.error : R.drawable.ok);
        TextView text = (TextView) getView().findViewById(R.id.textRilVariant);
        text.setText(type == RilDetector.RilType.INVALID ? getString(R.string.text_ril_incompatible) : RilDetector.getVendorName(type));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.compatibility, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Must use the same property name as addListener, or the listener stays registered.
        rootStatus.removeListener("rooted", rootListener);
    }
}
