package uk.co.elririx.smarttorque.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import uk.co.elririx.smarttorque.R;
import uk.co.elririx.smarttorque.objects.BluetoothDeviceContainer;
import uk.co.elririx.smarttorque.objects.Common;

/**
 * The rows of the torque wrench picker. Each row shows the device's saved description, which is
 * its name until one has been saved.
 */
public class BluetoothDeviceDataAdapter extends ArrayAdapter<BluetoothDeviceContainer> {

    Activity activity;
    int layoutResourceId;

    public BluetoothDeviceDataAdapter(Activity context, int layoutResourceId) {
        super(context, layoutResourceId);
        this.activity = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = activity.getLayoutInflater().inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.layout_picker_device_element_name);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        BluetoothDeviceContainer container = getItem(position);
        holder.name.setText(Common.getTorqueWrenchDescription(activity, container.device));

        return convertView;
    }

    class ViewHolder {
        TextView name;
    }
}
