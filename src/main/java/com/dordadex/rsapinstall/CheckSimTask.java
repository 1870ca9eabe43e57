/*
 * Runs a SIM access check off the UI thread and writes the outcome into the shared install and
 * device state. runCheck force-stops any running service of the two service packages and starts a
 * root shell with retries. It then exchanges version, connect, status, ATR and disconnect messages
 * in that order, each step running only while the result is still 0, and finally restarts a
 * service if it stopped one. The start result is published once as progress, so the socket state
 * shows before the SIM steps finish. errorMessage and rilWrapperInfo are filled on the worker
 * thread and read by applyResult after it ends.
 */
package com.dordadex.rsapinstall;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dordadex.rsapinstall.SapMessages.ConnectRequestMessage;
import com.dordadex.rsapinstall.SapMessages.ConnectResponseMessage;
import com.dordadex.rsapinstall.SapMessages.DisconnectRequestMessage;
import com.dordadex.rsapinstall.SapMessages.DisconnectResponseMessage;
import com.dordadex.rsapinstall.SapMessages.StatusIndicationMessage;
import com.dordadex.rsapinstall.SapMessages.TransferAtrRequestMessage;
import com.dordadex.rsapinstall.SapMessages.TransferAtrResponseMessage;
import com.dordadex.rsapinstall.SapMessages.VersionRequestMessage;
import com.dordadex.rsapinstall.SapMessages.VersionResponseMessage;
import com.shell.client.ShellClient;
import com.shell.client.errors.ShellException;

import java.io.IOException;
import java.util.List;

/**
 * Result codes: 0 all steps passed; 1 no first message after five tries; 2 a step got no reply,
 * threw, or got a reply of another type; 3 connection status not 0; 4 status indication not
 * CARD_RESET; 5 ATR result code not 0; 6 the other exception in startWithRetry, reported with
 * msg_root_failed.
 */
public class CheckSimTask extends AsyncTask<Void, Integer, Integer> {
	/**
	 * Both state objects are taken from AppState when the task is built, so the task writes to the
	 * instances AppState hands out.
	 */
	private InstallState installState = AppState.getInstallState();
    private DeviceState deviceState = AppState.getDeviceState();
	/**
	 * Reply to the version step; it stays null when the shell never started or the step timed out
	 * or threw, and applyResult then stores an empty description.
	 */
	private VersionResponseMessage rilWrapperInfo;
	/**
	 * Text of the first failure, a diagnostic plus any shell output lines; it stays null when
	 * every step passes or the shell start gave code 1.
	 */
	String errorMessage;

	protected Integer runCheck(Void... params) {
	    // Cleared at the start so that a null afterwards means the version step did not succeed in
	    // this run.
	    rilWrapperInfo = null;
		Context context = InstallerApplication.getContext();
		// Remembered so that only a run that stopped a service starts one again at the end.
		boolean stopped = stopRunningServices(context);
		RootShell shell = new RootShell(context.getApplicationInfo().nativeLibraryDir);
        // Yields 0, 1 or 6; code 6 gets the root failure text, while code 1 leaves errorMessage
        // null.
        int result = startWithRetry(shell);
        if (result == 6) {
            errorMessage = context.getString(R.string.msg_root_failed);
        }
        // Published before any SIM step so applyProgress can mark the socket state while the SIM
        // state shows as busy.
        publishProgress(result);
        // Any start failure skips every SIM step.
        if (result == 0)
			try {
				/*Version*/
				shell.writeMessage(new VersionRequestMessage());
				// The cast turns a reply of another type into a ClassCastException, handled by the
				// catch below; a null reply counts as a timeout.
				rilWrapperInfo = (VersionResponseMessage) shell.pollResponse(500);
				if (rilWrapperInfo != null) {
		            Log.i("CheckSimTask", "RIL Wrapper Version     = " + rilWrapperInfo.getVersion());
		            Log.i("CheckSimTask", "RIL Wrapper Key         = " + rilWrapperInfo.getKey());
		            Log.i("CheckSimTask", "RIL Wrapper Description = " + rilWrapperInfo.getDescription());
		            Log.i("CheckSimTask", "Card Count              = " + rilWrapperInfo.getCardCount());
				} else {
				    errorMessage = appendResponse(timeoutMessage(context, "GET_VERSION"), shell);
                    result = 2;
				}

                /* CONNECT */
				if (result == 0) {
					shell.writeMessage(new ConnectRequestMessage());
					ConnectResponseMessage connectMessage =
		                    (ConnectResponseMessage) shell.pollResponse(2000);
                    if (connectMessage != null) {
    					if (connectMessage.getConnectionStatus() != 0) {
    						result = 3;
    						errorMessage = appendResponse(wrongValueMessage(context, "ConnectionStatus", "OK"), shell);
    					}
                    } else {
                        errorMessage = appendResponse(timeoutMessage(context, "CONNECT_RESP"), shell);
                        result = 2;
                    }
				}

				// Set only when the card reports a reset; it alone decides whether the disconnect
				// step runs, even if the ATR step then fails.
				boolean alive = false;

                /* CARD RESET*/
                if (result == 0) {
                	// No request is written here: after a good connect, the next incoming message
                	// is expected to be the status indication.
                	StatusIndicationMessage indicatorMessage =
                			(StatusIndicationMessage) shell.pollResponse(5000);
                	if (indicatorMessage != null) {
    					if (indicatorMessage.getStatusChange() != StatusIndicationMessage.CARD_RESET) {
    						result = 4;
    	                    errorMessage = appendResponse(wrongValueMessage(context, "StatusChange", "CardReset"), shell);
                        } else {
                            alive = true;
                        }
                	} else {
                	    errorMessage = appendResponse(timeoutMessage(context, "STATUS_IND"), shell);
                	    result = 2;
                	}
				}

				/*  ATR MESSAGE*/
				if (result == 0) {
					shell.writeMessage(new TransferAtrRequestMessage());
					TransferAtrResponseMessage responseMessage =
                            (TransferAtrResponseMessage) shell.pollResponse(1000);
                    if (responseMessage != null) {
    					if (responseMessage.getResultCode() != 0) {
    						result = 5;
    						errorMessage = appendResponse(wrongValueMessage(context, "ResultCode", "OK"), shell);
    					}
                    } else {
                        errorMessage = appendResponse(timeoutMessage(context, "TRANSFER_ATR_RESP"), shell);
                        result = 2;
                    }
				}

            	/* DISCONNECT */
				if (alive) {
					shell.writeMessage(new DisconnectRequestMessage());
					DisconnectResponseMessage closeConf =
                            (DisconnectResponseMessage) shell.pollResponse(5000);
                    if (closeConf == null && result == 0) {
                        errorMessage = appendResponse(timeoutMessage(context, "DISCONNECT_RESP"), shell);
                        result = 2;
                    }
				}
				// Reached only when no step threw; the catch stops the shell on the other path.
				shell.stop();
			} catch (IOException | InterruptedException | ClassCastException e) {
				// A step that throws, or a reply of another type, fails the SIM like a missing reply.
				Log.e("CheckSimTask", "doInBackground", e);
				// An earlier failure code and message win, so an exception in the disconnect after
				// an ATR failure still reports 5.
				if (result == 0) {
					result = 2;
					errorMessage = e.toString();
				}
				// The shell is stopped here as well, and a failure of that stop is dropped.
				try {
					shell.stop();
				} catch (IOException e1) {
					// ignore
				}
			}
		// Runs whether or not the checks passed, and after the shell has been stopped.
		if (stopped) {
            startInstalledService();
        }
        return result;
	}

    /**
     * Up to five starts, with a 1000 ms sleep after each IOException. An interrupt during the sleep
     * is ignored and the loop carries on.
     */
    private int startWithRetry(RootShell shell) {
        // Five attempts; each IOException sleeps before the next, so code 1 comes after about five
        // seconds of sleeping.
        for (int i = 0; i < 5; ++ i) {
            try {
                shell.start();
                return 0;
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            } catch (ShellException e) {
                // A ShellException ends the retries at once with code 6, without sleeping.
                return 6;
            }
        }
        return 1;
    }

    private static String timeoutMessage(Context context, String step) {
        return String.format(context.getString(R.string.diag_timeout), step);
    }

    /**
     * Fills the diag_wrong_value format with the field name and its expected value, such as
     * ResultCode and OK.
     */
    private static String wrongValueMessage(Context context, String valueName, String correct) {
        return String.format(context.getString(R.string.diag_wrong_value), valueName, correct);
    }

    /**
     * Prefers com.dordadex.rsap and starts the same service class name in either package. Does
     * nothing if neither package is installed.
     */
    private void startInstalledService() {
        Context context = InstallerApplication.getContext();
        String packageId;
        if (SystemUtils.isPackageInstalled(context, "com.dordadex.rsap")) {
            packageId = "com.dordadex.rsap";
        } else if (SystemUtils.isPackageInstalled(context, "com.dordadex.BluetoothRSAP")) {
            packageId = "com.dordadex.BluetoothRSAP";
        } else {
            return;
        }
        startService(packageId, "com.dordadex.rsap.BluetoothRSAPService");
    }

    /**
     * Checks each package on its own, so both can be force-stopped in one run; the result is true
     * when either was found running, whatever the force-stop returned.
     */
    private boolean stopRunningServices(Context context) {
        boolean stopped = false;
        if (isServiceRunning(context, "com.dordadex.rsap")) {
            forceStopApp("com.dordadex.rsap");
            stopped = true;
        }
        if (isServiceRunning(context, "com.dordadex.BluetoothRSAP")) {
            forceStopApp("com.dordadex.BluetoothRSAP");
            stopped = true;
        }
        return stopped;
    }

    /**
     * Runs am force-stop through the root shell; any exception is logged and reported as false.
     */
    private boolean forceStopApp(String packageId) {
        String[] out = new String[1];
        try {
            int result = SystemUtils.runScriptAs("am force-stop " + packageId, out, true);
            return result == 0;
        } catch (Exception e) {
            Log.e("CheckSimTask", "forceStopApp", e);
            return false;
        }
    }

    /**
     * Runs am startservice with the package/class component through the root shell; exceptions
     * become false.
     */
    private boolean startService(String packageId, String className) {
        String[] out = new String[1];
        try {
            int result = SystemUtils.runScriptAs("am startservice " + packageId
                    + "/" + className, out, true);
            return result == 0;
        } catch (Exception e) {
            Log.e("CheckSimTask", "startService", e);
            return false;
        }
    }

    /**
     * A service counts only when its class is the Bluetooth RSAP service class and its process
     * name equals the package id; at most 1024 running services are examined.
     */
    private boolean isServiceRunning(Context context, String packageId) {
        ActivityManager myManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = myManager.getRunningServices(1024);
        for (ActivityManager.RunningServiceInfo serviceInfo : list) {
            String name = serviceInfo.service.getClassName();
            String process = serviceInfo.process;
            boolean found = name.equals("com.dordadex.rsap.BluetoothRSAPService") && process.equals(packageId);
            if (found) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the shell's collected output into the message and clears it, so the next diagnostic
     * does not repeat the same lines. Example: message X with lines a and b gives X, newline, a,
     * newline, b; with no lines, X is returned unchanged.
     */
    String appendResponse(String message, RootShell shell) {
        List<String> messages = shell.getOutputLines();
        String suffix = TextUtils.join("\n", messages);
        shell.clearOutput();
        return TextUtils.isEmpty(suffix) ? message : message + "\n" +  suffix;
    }

    /**
     * The socket fails only for codes 1 and 6, where the shell never started; code 3, for example,
     * leaves the socket a success and the SIM a failure.
     */
    protected void applyResult(Integer result) {
		super.onPostExecute(result);

		installState
		.setRilWrapperDescription(rilWrapperInfo != null ? rilWrapperInfo.getDescription() : "");

		installState.setSocketConnectState(
				(result == 1 || result == 6) ? InstallStatus.FAIL : InstallStatus.SUCCESS);

		installState.setSimConnectState(
				(result == 0) ? InstallStatus.SUCCESS : InstallStatus.FAIL);

		installState
		.setSimErrorString(errorMessage);

        // Only a status indication failure, code 4, can set the access-denied flag; errorMessage
        // is always set on that path, so contains never sees null.
        boolean qmiError = result == 4 && errorMessage.contains("QMI_ERR_ACCESS_DENIED");
        deviceState.setQmiErrAccessDenied(qmiError);

        // Subclass hook, run before the finished flag is raised.
        installState.checkSimState();
		installState.setSimCheckFinished(true);

		// The feedback refresh is skipped when the result is 6.
		if (result != 6) {
			AppState.getFeedbackStore().refresh();
		}

		try {
			// The shell client is reset after every run; an IOException from the reset is ignored.
			ShellClient.reset();
		} catch (IOException e) {
			// ignore
		}
	}

    /**
     * values[0] is the start result: 0 marks the socket a success and 1 or 6 a failure, while the
     * SIM state goes busy.
     */
    protected void applyProgress(Integer... values) {
		super.onProgressUpdate(values);

		installState
		.setSocketConnectState((values[0] == 0) ? InstallStatus.SUCCESS : InstallStatus.FAIL);

		installState.setSimConnectState(InstallStatus.BUSY);
	}

	@Override
	protected Integer doInBackground(Void... params) {
        // Runs on the worker thread; the callbacks below run on the UI thread and hand their
        // values to the apply methods.
        return runCheck(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		applyResult(result);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the worker starts, so the socket shows busy and the SIM
		// unknown until progress arrives.
		super.onPreExecute();

		installState.setSocketConnectState(InstallStatus.BUSY);

		installState.setSimConnectState(InstallStatus.UNKNOWN);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		applyProgress(values);
	}
}
