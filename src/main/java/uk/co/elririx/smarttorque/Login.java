/*
 * Lists the locally stored welders, logs one in with a password and a chosen profile, and offers
 * delete, change-password and reset-password actions on a long press. LoadUserList rebuilds the
 * adapter rows and m_listedWelders together in the same order, so a row position indexes the
 * welder directly, and each edit path reloads the list afterwards. Login narrows the profiles
 * through selectProfileGroup, selectProfileSubGroup and SelectProfile, skipping a step's dialog
 * when only one choice remains, and ends in LoadWelderProfile. refreshWelders syncs with the
 * server on a background thread behind a progress dialog, which the thread dismisses on the UI
 * thread.
 */
package uk.co.elririx.smarttorque;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cphelpers.MessageBoxHelper.MessageBoxCallback;
import uk.co.elririx.cphelpers.StringHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import uk.co.elririx.smarttorque.base.BaseActivity;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.smarttorque.managers.WelderManager.Welder;
import uk.co.elririx.smarttorque.managers.WelderManager.WelderProfile;
import uk.co.elririx.smarttorque.objects.Common;
import uk.co.elririx.smarttorque.objects.Common.RequireAccessCodeCallback;
import uk.co.elririx.smarttorque.objects.UnlockCode;

public class Login extends BaseActivity {
	
	/**
	 * Shown in place of an empty or null group or subgroup name so it can be listed and picked;
	 * selectProfileSubGroup and SelectProfile turn it back into "" before comparing.
	 */
	private static String BLANK = "[blank]";
	/**
	 * Set in refreshWelders while a sync runs and cleared on the UI thread by
	 * RefreshWeldersThread.
	 */
	private ProgressDialog m_progressDialog = null;
	/**
	 * Limits the automatic server sync to the first onResume of this activity instance, so
	 * returning from other screens does not sync again.
	 */
	private boolean m_runOnce = false;
	/**
	 * Index i holds the welder shown in list row i; LoadUserList replaces the whole list each time
	 * so it never drifts from the adapter.
	 */
	private List<Welder> m_listedWelders = new ArrayList<Welder>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login); 
		
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(findViewById(R.id.user_list));
		
		setTitle(getResources().getText(R.string.login).toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return (true);
	}
	
	@Override
	public void onBackPressed() 	{
		AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getResources().getText(R.string.confirmExitTitle))
				.setMessage(getResources().getText(R.string.confirmExitMessage))
				.setCancelable(true)
				.setPositiveButton(getResources().getText(R.string.yes),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialogInterface, int i) {
						// Hands Common.RESULT_SELF_DESTRUCT back to the activity that started this
						// one, then closes.
						setResult(Common.RESULT_SELF_DESTRUCT);
						finish();
					}
				})
				.setNegativeButton(getResources().getText(R.string.no).toString(),null).create();
		dlg.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Load the user list
		LoadUserList();
		
		// The list is reloaded on every resume so a welder added in AddNewUser appears; the sync
		// runs once, with _auto true so a missing network is not reported.
		if (!m_runOnce) {
			m_runOnce = true;
			refreshWelders(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.action_refresh) {
	    	// A manual refresh passes false, so the user is told when there is no network.
	    	refreshWelders(false);
	    }
	    return (super.onOptionsItemSelected(item));
	}
	
	@Override		
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.user_list) { 
			// Item ids 0, 1 and 2 must match the cases in onContextItemSelected.
			menu.add(0, 0, 0, getResources().getText(R.string.delete).toString());
			menu.add(0, 1, 0, getResources().getText(R.string.changePassword).toString());
			menu.add(0, 2, 0, getResources().getText(R.string.passwordReset).toString());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// _info.position is the long-pressed row, used to look the welder up in m_listedWelders.
		final AdapterContextMenuInfo _info = (AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        case 0:
        	// The same callback serves both buttons and acts only when option1 is true; the list
        	// is reloaded in finally even if the delete throws, keeping rows and m_listedWelders
        	// aligned.
        	MessageBoxCallback callback = new MessageBoxCallback() {public void execute(boolean option1) {if (option1) {
        		
    			try {
    				Welder welder = m_listedWelders.get(_info.position);
    				if (welder != null) WelderManager.getInstance().DeleteWelder(welder);
    			} catch (Exception err) {
    				Log.e(Common.TAG, "Error deleting welder", err);
    			} finally {
	    			LoadUserList();
    			}
        	}}};
			new MessageBoxHelper(this).showMessageBox(
					getResources().getString(R.string.deleteWelderConfirm), 
					callback, 
					callback);
			break;
        // changePassword only shows a dialog and returns, so this reload runs before the user
        // answers; the dialog's own handler reloads again after saving.
        case 1:
        	try {
				Welder welder = m_listedWelders.get(_info.position);
				if (welder != null) changePassword(welder);
			} catch (Exception e) {
				Log.e(Common.TAG, "Error updating welder password", e);
			} finally {
    			LoadUserList();
			}
        	break;
        case 2:
        	// The reset runs only after Common.requireAccessCode reports success for the
        	// password-reset zone.
        	RequireAccessCodeCallback resetPasswordCallback = new RequireAccessCodeCallback() {public void execute(boolean success) {if (success) {
	        	try {
	    			Welder welder = m_listedWelders.get(_info.position);
	    			if (welder != null) {
	    				// Reset and notify
	    				SecureRandom rnd = new SecureRandom();
	    				// nextInt(8999) yields 0 to 8998, so the new password is a four-digit
	    				// number from 1000 to 9998; for example 4321 gives "5321". It is shown in
	    				// the following message box so it can be passed to the welder.
	    				final String password = "" + (1000 + rnd.nextInt(8999));
	    				welder.Password = password;
						WelderManager.getInstance().SaveWelder(welder);
						new MessageBoxHelper(Login.this).showMessageBox(
								String.format("%s\r\n\r\n%s", getResources().getText(R.string.passwordResetConfirmation).toString(), password),
								null,
								null);
	    			}
				} catch (Exception e) {
	    			Log.e(Common.TAG, "Error resetting welder password", e);
				} finally {
	    			LoadUserList();
				}
        	}}};
        	Common.requireAccessCode(UnlockCode.ZONE_WELDER_PASSWORD_RESET, this, resetPasswordCallback);
        	break;
        }
        return true;
    }
	
	@SuppressLint("InflateParams")
	private void changePassword(final Welder welder) {

		// Checks run in order, old password first, then that the new and confirm fields are equal,
		// and only the first failing check is reported.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		final View _passwordView = getLayoutInflater().inflate(R.layout.activity_login_password_change, null);
		ad.setView(_passwordView);
		ad.setTitle(getResources().getText(R.string.changePassword).toString());
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setNegativeButton(getResources().getText(R.string.cancel).toString(),null);
		ad.setPositiveButton(getResources().getText(R.string.ok).toString(),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialogInterface, int i) {
			String old_password = ((EditText)_passwordView.findViewById(R.id.password)).getText().toString();
			String new_password = ((EditText)_passwordView.findViewById(R.id.localpassword)).getText().toString();
			String confirm_password = ((EditText)_passwordView.findViewById(R.id.localpasswordconfirm)).getText().toString();
			
			if (!welder.Password.equals(old_password)) {
				new MessageBoxHelper(Login.this).showMessageBox(
						getResources().getString(R.string.invalidPassword));
				
			} else if (!new_password.equals(confirm_password)) {
				new MessageBoxHelper(Login.this).showMessageBox(
						getResources().getString(R.string.passwordsDoNotMatch));
				
			} else {
				// On a save error the exception's message is shown to the user instead of the
				// confirmation.
				welder.Password = new_password;
				try {
					WelderManager.getInstance().SaveWelder(welder);
					new MessageBoxHelper(Login.this).showMessageBox(
							getResources().getString(R.string.passwordChanged));
				} catch (Exception e) {
					Log.e(Common.TAG, "Error saving welder", e);
					new MessageBoxHelper(Login.this).showMessageBox(e.getMessage());
				} finally {
	    			LoadUserList();
				}
			}
		}});
		
		ad.create().show();
	}
	
	/**
	 * Welders with a null Name are left out of both the rows and m_listedWelders. A loading error
	 * is logged and the adapter is still built from the rows gathered so far.
	 */
	private void LoadUserList() {
		// Load the user list from the installation xml
		List<Map<String, String>> users = new ArrayList<Map<String, String>>();
		m_listedWelders = new ArrayList<Welder>();
	    
		try {

			for (Welder item : WelderManager.getInstance().getWelders()) {
				if (item.Name!=null) {
					Map<String, String> r = new HashMap<String, String>();
					r.put("line1", item.Name);
	                // For a welder with 3 profiles the second line reads "3 " followed by the
	                // availableProfiles text.
	                r.put("line2", String.format(
	                		"%d %s", 
	                		item.Profiles.length, 
	                		getResources().getText(R.string.availableProfiles)));
	                users.add(r);
	                m_listedWelders.add(item);
				}
			}

		} catch (Exception err) {
			Log.e(Common.TAG, "Error loading user list", err);
		}
		
		// Load the adapter
		ListView userList = findViewById(R.id.user_list);
		try {
			SimpleAdapter adapter = new SimpleAdapter(
					this, 
					users,
					R.layout.activity_login_element,
					new String[] { "line1", "line2" }, 
					new int[] { R.id.line_a, R.id.line_b });
			userList.setAdapter(adapter);
			
			// Tapping a row asks for that welder's password before any profile is chosen.
			userList.setOnItemClickListener(new OnItemClickListener(){
				public @SuppressLint("InflateParams") void onItemClick(AdapterView<?> parent, View v,int position, long id)
				{
					try {
						final Welder _selectedWelder = m_listedWelders.get(position);
						if (_selectedWelder != null) {
	
			                AlertDialog.Builder ad = new AlertDialog.Builder(Login.this);
			                final View _passwordView = getLayoutInflater().inflate(R.layout.activity_login_password, null);
			            	ad.setView(_passwordView);
			            	ad.setIcon(android.R.drawable.ic_dialog_info);
			            	ad.setTitle(getResources().getText(R.string.login).toString());
			            	ad.setPositiveButton(getResources().getText(R.string.login).toString(),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialogInterface, int i) {
			            		EditText _password = _passwordView.findViewById(R.id.password);
			            		// The comparison is exact and case-sensitive.
			            		if (_selectedWelder.Password.equals(_password.getText().toString())) {
			            			// Check we have profiles to select from
			            			if (_selectedWelder.Profiles.length == 1) {
				            			LoadWelderProfile(_selectedWelder, _selectedWelder.Profiles[0]);
			            			} else {
			            				// With no profiles at all this still runs: the group and
			            				// subgroup steps find nothing and SelectProfile returns
			            				// without showing anything.
			            				selectProfileGroup(_selectedWelder);
			            			}
			        			} else {
			        				new MessageBoxHelper(Login.this).showMessageBox(
			        						getResources().getString(R.string.invalidPassword));
			        			}
			            	}});
			            	ad.setNegativeButton(getResources().getText(R.string.cancel).toString(),null);
			            	ad.create().show();
						}
					} catch (Exception err) {
						Log.e(Common.TAG, "Error logging in", err);
					}
				}
			});
		} catch (Exception err2) {
			Log.e(Common.TAG, "Error loading user list", err2);
		}
	}
	
	/**
	 * Refresh welders from the server on a separate thread when a network is available
	 */
	private void refreshWelders(boolean _auto) {
		Log.v(Common.TAG, "Refreshing welders");
		try {
			// A sync starts only with a network and at least one local welder; otherwise no
			// progress dialog is shown. If anything throws, the dialog is dismissed when it was
			// created.
			if (NetworkHelper.isNetworkAvailable(this)) {
				if (WelderManager.getInstance().getWelders().length > 0) {
					
					// Start the synchronisation process
					m_progressDialog = ProgressDialog.show(this, 
							getResources().getText(R.string.PleaseWait).toString(), 
							getResources().getText(R.string.synchronisingUsers).toString());
					// The server call runs off the UI thread; the thread itself closes the
					// progress dialog and reloads the list.
					new RefreshWeldersThread().start();
				}
			} else {
				// Notify the user
				if (!_auto)
					new MessageBoxHelper(this).showMessageBox(getResources().getString(R.string.internetConnectionRequired));
			}
		} catch (Exception ee){
			Log.e(Common.TAG, "Login.refreshWelders: Error refreshing welders", ee);
			if (m_progressDialog != null) m_progressDialog.dismiss();
		}
	    	
	}
	
    /**
     * Create a new welder profile
     */
	public void onAddWelder(View v) {
		// The new welder appears when onResume reloads the list on return.
		startActivity(new Intent(getApplicationContext(),AddNewUser.class));
	}
	
	/**
	 * Load the selected welder profile
	 * @param welder
	 * @param profile
	 */
	private void LoadWelderProfile(final Welder welder, final WelderProfile profile) {
		// Show confirmation dialog
		List<String> items = new ArrayList<String>();
		// The parts are joined with " ▸ ", skipping empty group, subgroup and supervisor; for name
		// "A", group "G", no subgroup, supervisor "S" and company "C" the line reads "A ▸ G ▸ S ▸
		// C". Company is always added.
		items.add(welder.Name);
		if (profile.Group != null && profile.Group.length() > 0) items.add(profile.Group);
		if (profile.SubGroup != null && profile.SubGroup.length() > 0) items.add(profile.SubGroup);
		if (profile.Supervisor != null && profile.Supervisor.length() > 0) items.add(profile.Supervisor);
		items.add(profile.Company);
		String text = String.format("Are you sure you want to select this installer profile?\r\n\r\n%s", StringHelper.concatStringsWSep(items, " \u25B8 "));

		// The welder and profile are stored on the WelderManager singleton before MainActivity
		// starts, and only when the user confirms.
		MessageBoxCallback callback = new MessageBoxCallback() {public void execute(boolean option1) {if (option1) {
			WelderManager.getInstance().setWelder(welder);
			WelderManager.getInstance().setProfile(profile);
			startActivity(new Intent(getApplicationContext(),MainActivity.class));
		}}};
		new MessageBoxHelper(this).showMessageBox(text, callback, callback);
	}
	
	/**
	 * Load the profile for the given parameters
	 * @param welder
	 * @param group
	 * @param subgroup
	 */
	private void SelectProfile(final Welder welder, final String group, String subgroup) { 
		// Null fields are read as "" through Objects.toString, so a BLANK subgroup matches
		// profiles with a null or empty SubGroup; matching ignores case.
		if (subgroup.equalsIgnoreCase(BLANK)) subgroup = "";

		final List<WelderProfile> _filteredProfiles = new ArrayList<WelderProfile>();
		List<String> supervisorsString = new ArrayList<String>();
		for (WelderProfile r_profile : welder.Profiles) {
			if (Objects.toString(r_profile.Group, "").equalsIgnoreCase(group) && Objects.toString(r_profile.SubGroup, "").equalsIgnoreCase(subgroup)) {
				_filteredProfiles.add(r_profile);
				// supervisorsString runs parallel to _filteredProfiles, so a position in the
				// supervisor dialog picks the matching profile.
				supervisorsString.add(r_profile.Supervisor);
			}
		}
		if (_filteredProfiles.size() == 0) return;

		if (_filteredProfiles.size() == 1) {
			LoadWelderProfile(welder, _filteredProfiles.get(0));
		} else {
			final AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Select Supervisor")
				.setItems(supervisorsString.toArray(new String[supervisorsString.size()]), null)
				.setNegativeButton("Cancel",null).create();
			dlg.show();
			// The listener is attached to the shown dialog's list view rather than passed to
			// setItems, so a tap dismisses the dialog and loads the profile at that position.
			dlg.getListView().setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v,int position, long id)
			        {
					dlg.dismiss();
					LoadWelderProfile(welder, _filteredProfiles.get(position));
			        }});
		}
	}
	
	/**
	 * Select the profile subgroup
	 * @param welder
	 * @param group
	 */
	private void selectProfileSubGroup(final Welder welder, String group) {
		// BLANK came from the group dialog or selectProfileGroup and stands for profiles with no
		// group.
		if (group.equalsIgnoreCase(BLANK)) group = "";
		
		List<String> subgroupsString = new ArrayList<String>();
		for (WelderProfile r_profile : welder.Profiles) {
			if (Objects.toString(r_profile.Group, "").equalsIgnoreCase(group)) subgroupsString.add(r_profile.SubGroup != null && r_profile.SubGroup.length() != 0 ? r_profile.SubGroup : BLANK);
		}
		// The HashSet drops duplicates, so subgroups "B", "A", "B" become "A" and "B"; the array
		// is sorted only when a dialog is shown.
		String[] subgroups = new HashSet<String>(subgroupsString).toArray(new String[0]);
		// This happens when no profile has the given group.
		if (subgroups == null || subgroups.length == 0) {
	        SelectProfile(welder, group, "");
			return;
		}
		
		if (subgroups.length == 1) {
	        // A single subgroup, possibly BLANK, is passed on without asking; SelectProfile
	        // converts BLANK.
	        SelectProfile(welder, group, subgroups[0]);
		} else {
			Arrays.sort(subgroups);
			// The listener indexes this sorted array, which is the same array given to setItems,
			// so the tapped position matches the shown name.
			final String[] _subGroups = subgroups;
			final String _group = group;
			final AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Select Subgroup")
				.setItems(subgroups, null)
				.setNegativeButton("Cancel",null).create();
			dlg.show();
			dlg.getListView().setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v,int position, long id)
			        {
						dlg.dismiss();
						SelectProfile(welder, _group, _subGroups[position]);
			        }});
		}
	}

	/**
	 * Select the profile group
	 * @param welder
	 */
	private void selectProfileGroup(final Welder welder) {
		List<String> groupsString = new ArrayList<String>();
		for (WelderProfile r_profile : welder.Profiles) {
			groupsString.add(r_profile.Group != null && r_profile.Group.length() != 0 ? r_profile.Group : BLANK);
		}
		// Duplicates are removed, so several profiles sharing one group give one entry; empty
		// groups all collapse into a single BLANK.
		String[] groups = new HashSet<String>(groupsString).toArray(new String[0]);
		if (groups == null || groups.length == 0) {
			// Reached only when the welder has no profiles.
			selectProfileSubGroup(welder, "");
			return;
		}
		
		if (groups.length == 1) {
			selectProfileSubGroup(welder, groups[0]);
		} else {
			Arrays.sort(groups);
			final String[] _groups = groups;
			final AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Select Group")
				.setItems(groups, null)
				.setNegativeButton("Cancel",null).create();
			dlg.show();
			dlg.getListView().setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v,int position, long id)
			        {
					dlg.dismiss();
					selectProfileSubGroup(welder, _groups[position]);
			        }});
		}
	}
	
	/**
	 * Private class for refreshing welder profiles
	 */
	private class RefreshWeldersThread extends Thread  {
		/**
		 * The finally block always runs on the UI thread, since views can only be touched there:
		 * it dismisses the progress dialog, shows the completion toast even when the refresh
		 * failed, and reloads the list from the manager.
		 */
		public void run() {
			try {
				// Refresh welders from server
				WelderManager.getInstance().RefreshWelders(Login.this);
			} catch (Exception ee){
				Log.e(Common.TAG, "Login.RefreshWeldersThread: Error refreshing welders", ee);
			} finally {
				// Dismiss the progress dialog
				Login.this.runOnUiThread(new Runnable() {public void run() {
					if (m_progressDialog != null) {
						m_progressDialog.dismiss();
						m_progressDialog = null;	
					}
					Toast.makeText(
						Login.this,
						getResources().getText(R.string.synchronisationComplete).toString(), 
		                Toast.LENGTH_SHORT).show();
		
					// Reload the welder list
					LoadUserList();
				}});
			}
        }
	}

}
