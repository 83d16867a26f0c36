/*
 * Shows a cancellable About dialog listing name/value pairs. showAbout inflates the dialog layout
 * and fills its ListView through AboutElementsDataAdapter, which binds each AboutElement into a
 * recycled two-text row. The dialog is titled with the app name.
 */
package uk.co.elririx.cphelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AboutScreenHelper {

    public static void showAbout(Activity activity, AboutElementsDataAdapter.AboutElement[] aboutItems) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        View dialogRoot = activity.getLayoutInflater().inflate(R.layout.dialog_about, null);

        ListView aboutList = dialogRoot.findViewById(R.id.about_elements);
        AboutElementsDataAdapter adapter = new AboutElementsDataAdapter(activity, R.layout.activity_about_element);
        adapter.addAll(aboutItems);
        aboutList.setClickable(false);
        aboutList.setAdapter(adapter);

        dialogBuilder.setView(dialogRoot);
        // For an app_name of "Foo", the title becomes "About Foo".
        dialogBuilder.setTitle(String.format("About %s", activity.getResources().getText(R.string.app_name)));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogBuilder.create().show();

    }

    /**
     * A list of items to be shown on the 'about' screen
     */
    public static class AboutElementsDataAdapter extends ArrayAdapter<AboutElementsDataAdapter.AboutElement> {

        Activity activity;

        /**
         * The resource id goes to ArrayAdapter, but getView inflates activity_about_element
         * itself, so rows use that layout whatever id is passed.
         */
        public AboutElementsDataAdapter(Activity context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.activity = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // With no recycled row, a new one is inflated. Its two TextViews are found once and
            // cached in a ViewHolder stored as the row's tag.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Passing parent with attachToRoot false applies the parent's layout params
                // without adding the row; the ListView adds it.
                convertView = inflater.inflate(R.layout.activity_about_element, parent, false);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.about_element_name);
                holder.value = convertView.findViewById(R.id.about_element_value);

                convertView.setTag(holder);

            } else {

                // Recycled rows carry the holder set above, so the view lookups are skipped.
                holder = (ViewHolder) convertView.getTag();

            }

            // Both fields are rebound on every call, overwriting text left from the row's earlier
            // item.
            AboutElement element = getItem(position);
            holder.name.setText(element.Name);
            holder.value.setText(element.Value);

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView value;
        }

        /**
         * The no-argument constructor leaves Name and Value null.
         */
        public static class AboutElement {

            public AboutElement() {}

            public AboutElement(String name, String value) {
                Name = name;
                Value = value;
            }

            public String Name;
            public String Value;

        }

    }
}
