/*
 * Main screen that builds the install controls and runs install, uninstall and Bluetooth-patch
 * tasks, showing a progress dialog (id 9) and numbered alert dialogs. The "install recovery"
 * checkbox decides whether the zip variant of each task is used. An install click checks for an
 * existing sap.so first, then routes by detected RIL type, either to a RilVariants selection
 * dialog or straight to the task. The running BaseInstallTask survives configuration changes: it
 * is detached in onRetainCustomNonConfigurationInstance and reattached in onCreate. Copying a
 * cached file to external storage may first ask for write permission and resume in
 * onRequestPermissionsResult.
 */
package com.dordadex.rsapinstall;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dordadex.rsapinstall.RilDetector.RilType;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.github.aakira.expandablelayout.Utils;
import com.shell.client.ShellClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MainActivity extends FragmentActivity {
	/**
	 * Created only when dialog 9 is built; until then it is null.
	 */
	ProgressDialog progressDialog;
	private BaseInstallTask task;
	/**
	 * Appended below the failure text of dialogs 1 and 2.
	 */
	String errorDetail = "";
	/**
	 * Kept in a field so a progress dialog created later shows the current text.
	 */
	private CharSequence message;
	/**
	 * Read from the checkbox on every resume and on every click; when true, the zip task variants
	 * are chosen.
	 */
	private boolean installRecovery;
	
	static final byte[] sealedKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static boolean fileExists(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * Updates the stored text and, if the progress dialog already exists, its message as well.
	 */
	private void setMessageResource(int messageResource) {
		message = getText(messageResource);
		if (progressDialog != null)
			progressDialog.setMessage(message);
	}

	/**
	 * The presence of the .orig backup decides whether the Bluetooth controls are shown, their
	 * label, and whether the toggle reports installing or uninstalling.
	 */
	static boolean hasBluetoothBackup() {
		return fileExists("/system/lib/hw/bluetooth.default.so.orig");
	}

	private String getVersionName() {
		// Returned as "-" when the package lookup fails.
		String version = "-";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return version;
	}

	/**
	 * The message is set before the task starts so the progress dialog shows "installing". With
	 * recovery mode on, an InstallZipTask is created, otherwise an InstallTask. The task is
	 * attached to this activity before execute so it can report back.
	 */
	private void startInstall() {
		setMessageResource(R.string.msg_installing);
		if (installRecovery) {
			task = new InstallZipTask();			
		} else {
			task = new InstallTask();
		}
		task.setActivity(this);
		task.execute(new Void[0]);
	}

	private void startUninstall() {
		setMessageResource(R.string.msg_uninstalling);
		if (installRecovery) {
			task = new UninstallZipTask();
		} else {
			task = new UninstallCopyTask();
		}
		task.setActivity(this);
		task.execute(new Void[0]);
	}

	private void toggleBluetoothJb() {
		// With a backup present, the toggle is treated as an uninstall. In recovery mode a
		// BtUninstallZipTask runs in both directions; otherwise a BluetoothPatchTask runs.
		setMessageResource(hasBluetoothBackup() ? R.string.msg_uninstalling : R.string.msg_installing);
		if (installRecovery) {
			task = new BtUninstallZipTask();
		} else {
			task = new BluetoothPatchTask();
		}
		task.setActivity(this);
		task.execute(new Void[0]);
	}
	/**
	 * Shows dialog 5 on any "rooted" change after which the root status reports not rooted.
	 */
	private PropertyChangeListener rootListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if (!AppState.getRootStatus().isRooted()) {
				showDialog(5);
			}
		}
		
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything else so that state objects and listeners can reach this
		// activity.
		AppState.setActivity(this);
        InstallState installState = AppState.getInstallState();
        installState.setSystemFilesInstalled(RilDetector.hasOriginalLib());
        boolean start = installState.isEnabled();
        // The check runs only while the install state is enabled, and the flag is then cleared, so
        // later onCreate calls skip it until something sets it again.
        if (start) {
        	installState.startCheck();
        	installState.setEnabled(false);
        }
		setContentView(R.layout.main);
		setTitle(getText(R.string.app_name) + " V" + getVersionName());
		View installLayout = findViewById(R.id.install);
		// The install controls are shown only when the RIL type is not INVALID.
		boolean rooted = AppState.getRootStatus().getRilType() != RilType.INVALID;
		installLayout.setVisibility(rooted ? View.VISIBLE : View.GONE);
		AppState.getRootStatus().addListener("rooted", rootListener);
		
		// Without a backup, the controls are made INVISIBLE here and keep their space;
		// refreshButtons later changes them to GONE.
		if (!hasBluetoothBackup()) {
			findViewById(R.id.textViewJB).setVisibility(View.INVISIBLE);
			findViewById(R.id.buttonInstallBluetoothJB).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.buttonInstallBluetoothJB).setOnClickListener(bluetoothJbClickListener);
		}
		
		final ExpandableRelativeLayout layout = (ExpandableRelativeLayout) findViewById(R.id.expandable);
	    final RelativeLayout expander = (RelativeLayout) findViewById(R.id.expander);

	    layout.setListener(new ExpandableLayoutListenerAdapter() {
	        @Override
	        public void onPreOpen() {
	            createRotationAnimator(expander, 0f, 180f).start();
	        }

	        @Override
	        public void onPreClose() {
	            createRotationAnimator(expander, 180f, 0f).start();
	        }
	    });

	    // Sets the starting angle to match the current expansion, because the listener only
	    // animates transitions.
	    expander.setRotation(layout.isExpanded() ? 180f : 0f);

	    expander.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            layout.toggle();
	        }
	    });
	    
	    // After a configuration change, the retained task is reattached here so its progress
	    // reaches the new instance.
	    Object o = getLastCustomNonConfigurationInstance();
	    if (o instanceof BaseInstallTask) {
	    	task = (BaseInstallTask) o;
	    	task.setActivity(this);
	    } else {
	    	task = null;
	    }
	}
	
	/**
	 * Animates the view's "rotation" property from start to end over 300 ms.
	 */
	public ObjectAnimator createRotationAnimator(final View target, final float start, final float end) {
	    ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", start, end);
	    animator.setDuration(300);
	    animator.setInterpolator(Utils.createInterpolator(8));
	    return animator;
	}

	private String pendingFileName;
	/**
	 * With directThread true and the write permission denied, the file name is stored and a
	 * permission request with code 0 is sent; the copy is retried from onRequestPermissionsResult
	 * with directThread false. The file is copied from the app cache to the root of external
	 * storage under the same name. On success dialog 12 is shown, and any exception shows dialog
	 * 14.
	 */
	public void copyToExternal(String sourceFileName, boolean directThread) {
		if (directThread && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			pendingFileName = sourceFileName;
	        ActivityCompat.requestPermissions(
	        		this,
	                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	        		0
        	);
			return;
		}
		File sourceFile = SystemUtils.getCacheFile(this, sourceFileName);
		File dstFile = new File(Environment.getExternalStorageDirectory(), sourceFileName);
		try (FileInputStream input = new FileInputStream(sourceFile);
				FileOutputStream output = new FileOutputStream(dstFile)) {
			SystemUtils.copyStream(input, output);
			showDialog(12);
		} catch (Exception e) {
			Log.e("RSAPinstall", "copyToExternal", e);
			showDialog(14);
		}
	}
	
	/**
	 * Detaches the task from the activity being destroyed and hands it to the next instance;
	 * returns null when no task exists.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (task != null) 
			task.setActivity(null);
		return task;
	}

	/**
	 * Works only after dialog 9 has been created, since progressDialog is null before that.
	 */
	public void updateProgress(int value) {
		progressDialog.setProgress(value);		
	}

    /**
     * Runs on every resume, so it re-reads the checkbox and the file checks each time. The
     * uninstall button is enabled only when the original library exists.
     */
    void refreshButtons() {
    	Button installButton = (Button) findViewById(R.id.ButtonInstallSystem);
    	installButton.setOnClickListener(installClickListener);
    	installButton.setEnabled(true);
    	
    	Button uninstallButton = (Button) findViewById(R.id.buttonUninstallSystem);
    	uninstallButton.setOnClickListener(uninstallClickListener);
    	uninstallButton.setEnabled(RilDetector.hasOriginalLib());

    	CheckBox buttonInstallRecovery = (CheckBox) findViewById(R.id.buttonInstallRecovery);
    	// Takes the checkbox's current, possibly restored, state instead of assuming it is
    	// unchecked.
    	installRecovery = buttonInstallRecovery.isChecked();
    	buttonInstallRecovery.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				installRecovery = ((CheckBox) v).isChecked();				
			}
		});
    	Button bluetoothJB = (Button) findViewById(R.id.buttonInstallBluetoothJB);
    	if (hasBluetoothBackup()) {
    		bluetoothJB.setText(R.string.button_revert_bluetoothJB);
    	} else {
    		findViewById(R.id.textViewJB).setVisibility(View.GONE);
    		findViewById(R.id.buttonInstallBluetoothJB).setVisibility(View.GONE);
    	}
    	if (!SystemUtils.isBluetoothDisabled() && findViewById(R.id.textViewBluetoothOff)!=null) {
    		findViewById(R.id.textViewBluetoothOff).setVisibility(View.GONE);
    	} else {
    		findViewById(R.id.textViewBluetoothOff).setVisibility(View.VISIBLE);
    	}
    }

    /**
     * If sap.so already exists, dialog 6 offers to uninstall it instead. HTC, SEC and QC_QMI types
     * each open their RilVariants selection dialog and return without installing. MTK types open
     * dialog 13 only when shell access is given, SELinux is enforcing and SuperSU is absent; every
     * other case starts the install directly. For example, MTK64 with access given, enforcing and
     * SuperSU installed goes straight to startInstall.
     */
    OnClickListener installClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			if (fileExists("/system/lib/bluez-plugin/sap.so")) {
				showDialog(6);
				return;
			}
			RilType ril = RilDetector.detectRil();
			switch (ril) {
				case HTC_RIL:
					RilVariants.htcRil.showDialog(MainActivity.this, getFragmentManager());
					return;
				case SEC_RIL64:
				case SEC_RIL64_VENDOR:
					RilVariants.secRil64.showDialog(MainActivity.this, getFragmentManager());
					return;
				case SEC_RIL:
				case SEC_RIL_VENDOR_EX:
				case SEC_RIL_WRAPPER:
				case SEC_RIL_WRAPPER2:				
				case SEC_RIL_VENDOR:
					RilVariants.secRil.showDialog(MainActivity.this, getFragmentManager());
					return;
				case QC_QMI_LGE:
					RilVariants.qcQmiLge.showDialog(MainActivity.this, getFragmentManager());
					return;
				case QC_QMI64:
				case QC_QMI64_VENDOR:
				case QC_QMI64_VENDOR_HAL:
					RilVariants.qcQmi64.showDialog(MainActivity.this, getFragmentManager());
					return;
				case QC_QMI:
				case QC_QMI_VENDOR:
					RilVariants.qcQmi.showDialog(MainActivity.this, getFragmentManager());
					return;
				case MTK:
				case MTK64:
					if (ShellClient.isAccessGiven()) {
						if (SystemUtils.isSelinuxEnforcing()) {
							if (!isTestModeActive()) {
								showDialog(13);
								return;								
							}
						}
					}
					break;
				default:
					break;
			}
			startInstall();
		}
    };
    
	OnClickListener uninstallClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			startUninstall();
		}
    };
    
	OnClickListener bluetoothJbClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			toggleBluetoothJb();
		}
    };
    
    public void installIfSelected() {
    	// A library value of 0 means nothing is selected for the detected RIL, so a toast is shown
    	// instead of installing.
    	if (RilVariants.getRilLibrary(RilDetector.detectRil(), AppState.getChoiceState().getSelection()) != 0) {
    		startInstall();
    	} else {
    		Toast.makeText(this, R.string.toast_nothing_selected, Toast.LENGTH_SHORT).show();
    	}
    }

	/**
	 * Reports whether SuperSU is installed according to the root status. This is separate from
	 * DeviceState's test-mode flag.
	 */
	public boolean isTestModeActive() {
		return AppState.getRootStatus().isSuperSuInstalled();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1:
	            return new AlertDialog.Builder(this)
		            .setTitle(R.string.title_dialog)
		            .setMessage(getText(R.string.msg_install_failed) + "\n\n" + errorDetail)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                }
		            })
		            .create();
			case 2:
	            return new AlertDialog.Builder(this)
		            .setTitle(R.string.title_dialog)
	            	.setMessage(getText(R.string.msg_uninstall_failed) + "\n\n" + errorDetail)
	            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int whichButton) {
	            		}
	            	})
	            	.create();
			case 9:
				// A non-cancelable horizontal progress dialog, stored in the field so
				// updateProgress and setMessageResource can reach it.
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
	            return progressDialog;
			case 5:
				return new AlertDialog.Builder(this)
	            .setTitle(R.string.title_dialog)
	           .setMessage(R.string.msg_root_failed)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            
	            .create();
			case 6:
				return new AlertDialog.Builder(this)
				.setTitle(R.string.title_dialog)
				.setMessage(R.string.msg_ask_uninstall_secsap)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
				    dialog.cancel();
				    // "Yes" opens the SEC RIL selection dialog.
				    RilVariants.secRil.showDialog(MainActivity.this, getFragmentManager());
				  }
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
				    dialog.cancel();
				  }
				})
				.setCancelable(false)
				.create();
			case 11:
				return new AlertDialog.Builder(this)
				.setTitle(R.string.title_dialog)
				.setMessage(R.string.msg_reboot_recovery)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// "Yes" reboots into recovery asynchronously; "No" asks the current task to
					// clean up the recovery boot, so this dialog needs a task to have been
					// started.
					SystemUtils.runRebootAsync(MainActivity.this, "recovery");
				  }
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				    task.cleanRecoveryBoot();
				  }
				})
				.setCancelable(false)
				.create();
			case 12:
				return new AlertDialog.Builder(this)
				.setTitle(R.string.title_dialog)
				.setMessage(R.string.msg_copied_external)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				  }
				})
				.setCancelable(false)
				.create();
			case 13:
				// Not set non-cancelable, so dismissing it with Back skips the install; OK
				// continues with startInstall anyway.
				return new AlertDialog.Builder(this)
	            .setTitle(R.string.title_dialog)
	            .setMessage(R.string.msg_supersu_required)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.cancel();
	                    startInstall();
	                }
	            })
	            .create();
			case 14:
				return new AlertDialog.Builder(this)
				.setTitle(R.string.title_dialog)
				.setMessage(R.string.msg_copy_external_failed)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				  }
				})
				.setCancelable(false)
				.create();				
			default:
				break;
		}
		return null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registrations made in onCreate.
		AppState.setActivity(null);
		AppState.getRootStatus().removeListener("rooted", rootListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshButtons();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.info:
			// Shows info.html in a WebView with JavaScript enabled. When the page finishes
			// loading, it calls the page's replace function to fill in the version name and build
			// 133.
			WebView wv = (WebView) LayoutInflater.from(this).inflate(R.layout.info, null);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new WebViewClient() {
				
				void replaceText(WebView view, String id, String text) {
					view.loadUrl(String.format("javascript:replace('%s','%s')", id, text));
				}
				
	            @Override
	            public void onPageFinished(WebView view, String url){
	                super.onPageFinished(view, url);
	                replaceText(view, "version", String.format("Version %s", getVersionName()));
	                replaceText(view, "build", String.format("Build %d", 133));
	            }				
				
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        // http and https links open through an ACTION_VIEW intent in an external
			        // viewer; other URLs stay in the WebView.
			        if (url!=null&&(url.startsWith("http://")||url.startsWith("https://"))) {
			            view.getContext().startActivity(
			                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			            return true;
			        } else {
			            return false;
			        }
			    }
			});
			wv.loadUrl("file:///android_asset/info.html");
			new AlertDialog.Builder(this).
				setView(wv).
				setPositiveButton(android.R.string.ok, null).
				show();
			return true;
		default:
			return false;
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 0 matches the request sent from copyToExternal. If granted, the copy is retried
            // without the permission check; otherwise dialog 14 is shown.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                	copyToExternal(pendingFileName, false);
                } else {
                    showDialog(14);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
