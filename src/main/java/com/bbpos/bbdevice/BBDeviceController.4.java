package com.bbpos.bbdevice;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Bridges device events to the shared listener. Most events first reset the command tracker, then
 * post the listener call to the Android main thread.
 */
public class BBDeviceController {
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread, after the
	 * posting thread has moved on.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so all controller instances share one listener. Each posted runnable reads this
	 * field when it runs, not when it was posted, so a listener swapped in between gets the call.
	 */
	protected static BBDeviceControllerListener listener;
	/**
	 * Every event handler below dereferences this field, so it must be assigned before the first
	 * device event arrives.
	 */
	private CommandTracker commandManager = null;

	/**
	 * Stays -1 until the first application list is received. After that it holds the size of the
	 * most recent list.
	 */
	private static int applicationCount = -1;
	/**
	 * Set to true only when the listener is asked for the amount. The preset-type path leaves it
	 * unchanged.
	 */
	private static boolean amountSet = false;
	/**
	 * When non-null, amount requests are answered through sendPresetAmount instead of the
	 * listener.
	 */
	private static TransactionType presetTransactionType = null;

	public enum DisplayPromptResult {
		CANCELLED_BY_COMMAND,
		DISPLAY_END,
		CONFIRM_BUTTON_PRESSED,
		CANCEL_BUTTON_PRESSED,
		BUTTON_CONFIRMATION_TIMEOUT
	}

	public enum AccountSelectionResult {
		SUCCESS,
		CANCEL,
		TIMEOUT,
		INVALID_SELECTION
	}

	public enum ContactlessStatusTone {
		SUCCESS,
		ALERT
	}

	public enum ContactlessStatus {
		NOT_READY,
		IDLE,
		READY_TO_READ,
		PROCESSING,
		CARD_READ_SUCCESS,
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED
	}

	public enum PinEntrySource {
		PHONE,
		KEYPAD
	}

	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	public enum TerminalSettingStatus {
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		BOOTLOADER_NOT_SUPPORT,
		TAG_NOT_ALLOWED_TO_ACCESS,
		USER_DEFINED_DATA_NOT_ENALBLED,
		TAG_NOT_WRITTEN_CORRECTLY,
		INVALID_VALUE
	}

	public enum BatteryStatus {
		LOW,
		CRITICALLY_LOW
	}

	public enum CheckCardMode {
		SWIPE_OR_INSERT,
		SWIPE,
		INSERT,
		TAP,
		SWIPE_OR_TAP,
		INSERT_OR_TAP,
		SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY,
		QR_CODE
	}
	/**
	 * All handlers with this shape reset the tracker synchronously, before posting. The listener
	 * therefore always runs after the reset, and a command it issues is never overtaken by it.
	 */
	protected void onDeviceDisplayingPrompt() {
		DebugLog.log("[BBDeviceController] [onDeviceDisplayingPrompt]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceDisplayingPrompt();
			}
		});
	}

	protected void onRequestKeypadResponse() {
		DebugLog.log("[BBDeviceController] [onRequestKeypadResponse]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestKeypadResponse();
			}
		});
	}

	protected void onReturnDisplayPromptResult(final DisplayPromptResult result) {
		DebugLog.log("[BBDeviceController] [onReturnDisplayPromptResult] result : " + result);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisplayPromptResult(result);
			}
		});
	}

	protected void onReturnEnableAccountSelectionResult(final boolean isSuccess) {
		DebugLog.log("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEnableAccountSelectionResult(isSuccess);
			}
		});
	}

	protected void onReturnDisableAccountSelectionResult(final boolean isSuccess) {
		DebugLog.log("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisableAccountSelectionResult(isSuccess);
			}
		});
	}

	protected void onReturnAccountSelectionResult(final AccountSelectionResult accountSelectionResult, final int selectedAccountType) {
		DebugLog.log("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + accountSelectionResult + ", selectedAccountType : " + selectedAccountType);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnAccountSelectionResult(accountSelectionResult, selectedAccountType);
			}
		});
	}

	protected void onReturnEnableInputAmountResult(final boolean isSuccess) {
		DebugLog.log("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEnableInputAmountResult(isSuccess);
			}
		});
	}

	protected void onReturnDisableInputAmountResult(final boolean isSuccess) {
		DebugLog.log("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisableInputAmountResult(isSuccess);
			}
		});
	}

	protected void onPrintDataCancelled() {
		DebugLog.log("[BBDeviceController] [onPrintDataCancelled]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrintDataCancelled();
			}
		});
	}

	protected void onPrintDataEnd() {
		DebugLog.log("[BBDeviceController] [onPrintDataEnd]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrintDataEnd();
			}
		});
	}

	/**
	 * Key-injection results go only to listeners that implement KeyInjectionListener. Any other
	 * listener gets no call, and a null listener fails the instanceof test without an exception.
	 */
	protected void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> ksnTable) {
		DebugLog.log("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + ksnTable);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener instanceof KeyInjectionController.KeyInjectionListener) {
					((KeyInjectionController.KeyInjectionListener) listener).onReturnKeyExchangeResult(isSuccess, ksnTable);
				}
			}
		});
	}

	/**
	 * Ends the pending command but forwards nothing to the listener.
	 */
	protected void onRequestPanConfirm() {
		DebugLog.log("[BBDeviceController] [onRequestPanConfirm]");
		commandManager.reset();
	}

	protected void onReturnPanConfirmResult(boolean confirmed) {
		DebugLog.log("[BBDeviceController] [onReturnPanConfirmResult]");
		commandManager.reset();
	}

	protected void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> ksnTable) {
		DebugLog.log("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + ksnTable);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener instanceof KeyInjectionController.KeyInjectionListener) {
					((KeyInjectionController.KeyInjectionListener) listener).onReturnInjectMasterKeyResult(isSuccess, ksnTable);
				}
			}
		});
	}

	protected void onReturnIntegrityCheckResult(final boolean isSuccess) {
		DebugLog.log("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener instanceof KeyInjectionController.KeyInjectionListener) {
					((KeyInjectionController.KeyInjectionListener) listener).onReturnIntegrityCheckResult(isSuccess);
				}
			}
		});
	}

	protected void onReturnDisableInjectMasterKey(boolean isSuccess) {
		DebugLog.log("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	protected void onRequestSetAmount() {
		DebugLog.log("[BBDeviceController] [onRequestSetAmount]");
		commandManager.reset();
		// With a transaction type already given, the amount is sent without asking the listener
		if (presetTransactionType != null) {
			sendPresetAmount();
		} else {
			// Recorded before the post, so the flag is already true when the listener's
			// onRequestSetAmount runs.
			amountSet = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onRequestSetAmount();
				}
			});
		}
	}

	/**
	 * A null appList throws on size() before anything is posted. The listener receives the same
	 * list object that was logged and counted.
	 */
	protected void onRequestSelectApplication(final ArrayList<String> appList) {
		DebugLog.log("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
		commandManager.reset();
		// Stored on the calling thread, so the count is in place before the listener sees the
		// list.
		applicationCount = appList.size();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestSelectApplication(appList);
			}
		});
	}

	protected void onRequestPinEntry(final PinEntrySource pinEntrySource) {
		DebugLog.log("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestPinEntry(pinEntrySource);
			}
		});
	}

	/**
	 * Answered internally without consulting the listener.
	 */
	protected void onRequestCheckServerConnectivity() {
		DebugLog.log("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Always reports connectivity as true, and does so from the main thread.
				sendServerConnectivity(true);
			}
		});
	}

	protected void onRequestOnlineProcess(final String tlv) {
		DebugLog.log("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	protected void onRequestTerminalTime() {
		DebugLog.log("[BBDeviceController] [onRequestTerminalTime]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestTerminalTime();
			}
		});
	}

	protected void onRequestDisplayText(final DisplayText displayText) {
		DebugLog.log("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayText(displayText);
			}
		});
	}

	protected void onRequestDisplayAsterisk(final int numofAsterisk) {
		DebugLog.log("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numofAsterisk);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayAsterisk(numofAsterisk);
			}
		});
	}

	protected void onRequestDisplayLEDIndicator(final ContactlessStatus status) {
		DebugLog.log("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + status);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayLEDIndicator(status);
			}
		});
	}

	protected void onRequestProduceAudioTone(final ContactlessStatusTone tone) {
		DebugLog.log("[BBDeviceController] [onRequestProduceAudioTone] tone : " + tone);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestProduceAudioTone(tone);
			}
		});
	}

	protected void onRequestClearDisplay() {
		DebugLog.log("[BBDeviceController] [onRequestClearDisplay]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestClearDisplay();
			}
		});
	}

	protected void onRequestReferProcess(String pan) {
		DebugLog.log("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
		commandManager.reset();
	}

	protected void onRequestAdviceProcess(String tlv) {
		DebugLog.log("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + tlv);
		commandManager.reset();
	}

	protected void onRequestFinalConfirm() {
		DebugLog.log("[BBDeviceController] [onRequestFinalConfirm]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestFinalConfirm();
			}
		});
	}

	protected void onRequestVerifyID(String tlv) {
		DebugLog.log("[BBDeviceController] [onRequestVerifyID] tlv : " + tlv);
		commandManager.reset();
	}

	protected void onWaitingForCard(final CheckCardMode checkCardMode) {
		DebugLog.log("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onWaitingForCard(checkCardMode);
			}
		});
	}

	protected void onWaitingReprintOrPrintNext() {
		DebugLog.log("[BBDeviceController] [onWaitingReprintOrPrintNext]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onWaitingReprintOrPrintNext();
			}
		});
	}

	protected void onRequestPrintData(final int index, final boolean isReprint) {
		DebugLog.log("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestPrintData(index, isReprint);
			}
		});
	}

	protected void onReturnUpdateAIDResult(final Hashtable<String, TerminalSettingStatus> resultMap) {
		DebugLog.log("[BBDeviceController] [onReturnUpdateAIDResult] data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateAIDResult(resultMap);
			}
		});
	}

	protected void onReturnUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> resultMap) {
		DebugLog.log("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(isSuccess, resultMap);
			}
		});
	}

	protected void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus status) {
		DebugLog.log("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + status);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(status);
			}
		});
	}

	protected void onReturnUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> resultMap) {
		DebugLog.log("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(isSuccess, resultMap);
			}
		});
	}

	protected void onReturnReadAIDResult(final Hashtable<String, Object> resultMap) {
		DebugLog.log("[BBDeviceController] [onReturnReadAIDResult] data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadAIDResult(resultMap);
			}
		});
	}

	protected void onReturnReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> resultMap) {
		DebugLog.log("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadGprsSettingsResult(isSuccess, resultMap);
			}
		});
	}

	protected void onReturnReadTerminalSettingResult(final Hashtable<String, Object> resultMap) {
		DebugLog.log("[BBDeviceController] [onReturnReadTerminalSettingResult] data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadTerminalSettingResult(resultMap);
			}
		});
	}

	// Maps the read value (or the error status) to each requested tag, or to "Unknown DOL" when no tag is pending
	protected void handleReadTerminalSettingResult(final TerminalSettingStatus status, final String data) {
		// The tag is read before the reset further down, so the posted runnable depends only on
		// these captured finals and not on later tracker state.
		final String settingName;
		if (commandManager.getCommandType() == CommandTracker.CommandType.READ_TERMINAL_SETTING) {
			settingName = commandManager.getCommandTag().toUpperCase();
		} else {
			// Any other pending command type, including none, produces the "Unknown DOL" key
			// below.
			settingName = "";
		}
		// Resetting here means the runnable's call to onReturnReadTerminalSettingResult resets a
		// second time. The listener is then reached on a later main-thread post.
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!settingName.equalsIgnoreCase("")) {
					List<String> list = BarcodeRenderer.splitTags(settingName);
					// For several tags, every tag receives the whole data string, not a slice of
					// it. For example, tags A and B on success give {A: data, B: data}, and on
					// failure give {A: status, B: status}.
					if (list.size() > 1) {
						// Values are mixed types: a String on success, a TerminalSettingStatus
						// otherwise. Readers of the map must check the type.
						Hashtable<String, Object> resultMap = new Hashtable<String, Object>();
						for (int i = 0; i < list.size(); i++) {
							if (status == TerminalSettingStatus.SUCCESS) {
								resultMap.put(list.get(i).toUpperCase(), data);
							} else {
								resultMap.put(list.get(i).toUpperCase(), status);
							}
						}
						onReturnReadTerminalSettingResult(resultMap);
					} else {
						Hashtable<String, Object> resultMap = new Hashtable<String, Object>();
						if (status == TerminalSettingStatus.SUCCESS) {
							// settingName was already upper-cased when captured, so single-tag
							// keys match the case of multi-tag keys.
							resultMap.put(settingName, data);
						} else {
							resultMap.put(settingName, status);
						}
						onReturnReadTerminalSettingResult(resultMap);
					}
				} else {
					Hashtable<String, Object> resultMap = new Hashtable<String, Object>();
					if (status == TerminalSettingStatus.SUCCESS) {
						resultMap.put("Unknown DOL", data);
					} else {
						resultMap.put("Unknown DOL", status);
					}
					onReturnReadTerminalSettingResult(resultMap);
				}
			}
		});
	}

	protected void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> resultMap) {
		DebugLog.log("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadWiFiSettingsResult(isSuccess, resultMap);
			}
		});
	}

	/**
	 * There is no reset here, so a pending command stays tracked across a battery warning.
	 */
	protected void onBatteryLow(final BatteryStatus status) {
		DebugLog.log("[BBDeviceController] [onBatteryLow] batteryStatus : " + status);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBatteryLow(status);
			}
		});
	}

	protected void onBTv2DeviceNotFound() {
		DebugLog.log("[BBDeviceController] [onBTv2DeviceNotFound]");
	}

	/**
	 * Like onBatteryLow, this leaves the command tracker untouched.
	 */
	protected void onNoAudioDeviceDetected() {
		DebugLog.log("[BBDeviceController] [onNoAudioDeviceDetected]");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAudioDeviceDetected();
			}
		});
	}

	protected void onDeviceHere(final boolean isHere) {
		DebugLog.log("[BBDeviceController] [onDeviceHere] isHere : " + isHere);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceHere(isHere);
			}
		});
	}

	protected void onAudioDevicePlugged() {
		DebugLog.log("[BBDeviceController] [onAudioDevicePlugged]");
		// Plug events end the pending command only in audio mode. Under Bluetooth, serial or USB,
		// a command in progress keeps its tracked state.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			commandManager.reset();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioDevicePlugged();
			}
		});
	}

	protected void onAudioDeviceUnplugged() {
		DebugLog.log("[BBDeviceController] [onAudioDeviceUnplugged]");
		// Same audio-only rule as on plug-in.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			commandManager.reset();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioDeviceUnplugged();
			}
		});
	}

	/**
	 * Resets the tracker, so any command pending when the session starts is dropped from tracking.
	 */
	protected void onSessionInitialized() {
		DebugLog.log("[BBDeviceController] [onSessionInitialized]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSessionInitialized();
			}
		});
	}
}
