package com.example.smspro.activities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import app.ui.listeners.ButtonClickListener;
import app.ui.listeners.ServiceStartClickListener;

import com.example.smspro.R;
import com.example.smspro.datamodel.SRoom;

import device.TelephonyAccess;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.SmsMessage;
import storage.MessageRepository;
import storage.MessageUpdateTask;

/** Класс теста отправки sms */
public class SendSmsTestActivity extends AppCompatActivity implements Runnable {
	
	/**
	 * Static so the receiver can reach it; reassigned on every onCreate.
	 */
	public static SRoom database;
    /**
     * One receiver per activity; it keeps the state of the last sent message.
     */
    public final SendSmsTestActivity.SmsStatusReceiver receiver = new SendSmsTestActivity.SmsStatusReceiver();

	public EditText phoneInput, messageInput;
	public List<SubscriptionInfo> subscriptions;
	public Spinner simSpinner;
	public TextView statusText;
	public Button sendButton, cancelButton;
	
	public final MutableLiveData<SmsMessage> sendResults = new MutableLiveData<>();

	@SuppressLint("MissingPermission")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_sms);
		setTitle(getString(R.string.test_send_sms_text));
		
		//Подключение к базе данных SMS Pro
        database = SRoom.getDatabase(SendSmsTestActivity.this);
		//Получение информации о установленных SIM и СОТОВЫХ СЕТЕЙ
		subscriptions = TelephonyAccess.getSubscriptionManager(SendSmsTestActivity.this).getActiveSubscriptionInfoList();
		// Older Android versions give null when no SIM is active.
		if (subscriptions == null)
			subscriptions = new ArrayList<>();
		
		phoneInput = findViewById(R.id.edtPhoneNumber_Test);
		simSpinner = findViewById(R.id.spinSelectSim_Test);
		messageInput = findViewById(R.id.edtMessage_Test);
		statusText = findViewById(R.id.tvStatus_Test);
		sendButton = findViewById(R.id.btnSendSMS_Test);
		cancelButton = findViewById(R.id.btnCancel_Test);
		 
		cancelButton.setOnClickListener(new ServiceStartClickListener(this, 1));
		
		// One label per active SIM, display name plus carrier, in list order so spinner positions
		// match subscription indices.
		ArrayList<String> simNetworks = new ArrayList<>();
			if (subscriptions.size() > 0) {
				for (int i = 0; i < subscriptions.size(); i++) {			
					simNetworks.add(subscriptions.get(i).getDisplayName()
							+ " " + subscriptions.get(i).getCarrierName());
				}
			}
    		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, simNetworks);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			simSpinner.setAdapter(adapter);
      		if (simSpinner.isEnabled())
      		    simSpinner.setSelection(0);

			messageInput.setText("Tin nhắn được gửi từ phần mềm gửi tin nhắn sms marketing SMS Pro (Android App)");

	        Toast.makeText(SendSmsTestActivity.this,
				subscriptions.size() + " SIM đang kích hoạt",
					Toast.LENGTH_LONG).show();
			
			sendButton.setOnClickListener(new ButtonClickListener(this, 1));
			// With no active SIM there is nothing to send on.
			sendButton.setEnabled(subscriptions.size() > 0);

 		   	// Part results arrive as broadcasts with these actions; the receiver is unregistered
 		   	// in onDestroy.
 		   	IntentFilter filters = new IntentFilter();
            filters.addAction("com.example.smspro.MESSAGE_SENT_ACTION");
            filters.addAction("com.example.smspro.MESSAGE_RECEIVED_ACTION");
            			
            registerReceiver(receiver, filters);

			sendResults.observe(this, sent -> statusText.setText(describe(sent)));
	}

	/** The message's send and delivery state and its detail, in plain words. */
	static String describe(SmsMessage sent) {
		String text = sent.sendState == 0 ? "Đang gửi" : sent.sendState == 2 ? "Gửi thất bại" : "Đã gửi";
		if (sent.deliveryState == 1)
			text += ", đã nhận";
		else if (sent.deliveryState == 2)
			text += ", không nhận được";
		return sent.statusDetail == null ? text : text + " (" + sent.statusDetail + ")";
	}

	/** Триггер запуска потока */
	@Override
    public void run() {
	    // Spinner position is the default. If the display name's fifth character is a digit, that
	    // digit minus one replaces it, e.g. "SIM 2" gives 1; any exception keeps the position.
	    int simIndex = simSpinner.getSelectedItemPosition();
        try {
          simIndex = Integer.parseInt(subscriptions.get(simIndex).getDisplayName().toString().toLowerCase().substring(4,5)) - 1;
        } catch (Exception ignored) {
          
        }
        // The subscription is the one chosen in the spinner; the replaced index is only recorded.
        int subscriptionId = subscriptions.get(simSpinner.getSelectedItemPosition()).getSubscriptionId();
        //Дополним посылку SMS параметрами
      	sendResults.postValue(receiver.sendMessage(subscriptionId, simIndex, messageInput.getText().toString(), phoneInput.getText().toString()));
	}

	/**
     * Очистка ресурсов.
     */
	@Override
    public void onDestroy() {
    	// Unregistering a receiver that is not registered throws IllegalArgumentException, which
    	// is ignored here.
    	try {
    		unregisterReceiver(receiver);
			} catch(IllegalArgumentException ignored) {
    	}
    	super.onDestroy();
    }

	/** Класс - обработчик прихода широковещательного сообщения */
	public class SmsStatusReceiver extends BroadcastReceiver {
    
        public boolean allSent = true;
        public boolean allReceived = true;
        public SmsMessage message;
        
        /**
         * Set on each send; sizes both intent lists and decides which broadcast counts as the last
         * part.
         */
        public int partCount;
        public int sentCount = INITIAL_CODE;
        public int receivedCount = INITIAL_CODE;

        public static final int INITIAL_CODE = 0;

        SmsStatusReceiver() {

        }
         
		/**
		 * Saves the message before sending, so its database id can serve as the PendingIntent
		 * request code.
		 */
		SmsMessage sendMessage(int subscriptionId, int simIndex, String text, String recipient) {
      		// Each message counts its parts afresh.
      		sentCount = receivedCount = INITIAL_CODE;
      		allSent = allReceived = true;
      		message = new SmsMessage(text, recipient);
      		//Получение временной метки в миллисекундах для посылки SMS
      		message.timestamp = Calendar.getInstance().getTimeInMillis();
      		// Start values; onReceive later sets 1 on success and 2 on failure.
      		message.sendState = 0;
      		message.deliveryState = -1;
      		message.subscriptionId = subscriptionId;
      		message.simIndex = simIndex;
      		//Сохраняем SMS в базе данных
      		message.id = (int)database.getSmsDao().insert(message);

			SmsManager smsManager = TelephonyAccess.getSmsManager(SendSmsTestActivity.this, subscriptionId);
        	// A text within one SMS gives a single part.
        	ArrayList<String> messageParts = smsManager.divideMessage(message.message);                        
        	partCount = messageParts.size();
        	// Both lists must be built after partCount is set, one intent per part.
        	ArrayList<PendingIntent> sentIntent = createPendingIntents(message.id,
					"com.example.smspro.MESSAGE_SENT_ACTION");
        	ArrayList<PendingIntent> deliveryIntent = createPendingIntents(message.id,
					"com.example.smspro.MESSAGE_RECEIVED_ACTION");
        	smsManager.sendMultipartTextMessage(message.phone, null,
					messageParts, sentIntent, deliveryIntent);
        	
        	return message;
        } 
        
        /**
         * Create a pending intent for each message part
         *
         * @param messageId id of the sms record in the local database
         * @param transmissionType broadcast action of the intents
         * @return list of pending intents
         */
        @SuppressLint("UnspecifiedImmutableFlag")
		public ArrayList<PendingIntent> createPendingIntents(int messageId, String transmissionType) {
            /* Create pending intents to notify transmission results */
            Intent intent = new Intent(transmissionType);
			// Every part uses the same action and request code, so the system returns the same
			// PendingIntent each time; parts are told apart only by arrival count in onReceive.
			ArrayList<PendingIntent> pendingIntentList = new ArrayList<>();
	        	for (int i = 0; i < partCount; i++) {
	                PendingIntent senderPendingIntent;
	        		// FLAG_IMMUTABLE exists from API 23; older versions use FLAG_UPDATE_CURRENT.
	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  
                		senderPendingIntent = PendingIntent.getBroadcast(SendSmsTestActivity.this,
                					messageId, intent, PendingIntent.FLAG_IMMUTABLE);
            		else
                	    senderPendingIntent = PendingIntent.getBroadcast(SendSmsTestActivity.this,
                					messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	                pendingIntentList.add(senderPendingIntent);
	            }
	            return pendingIntentList;
	    }
	    
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving before any send are ignored.
            if (message == null) 
            	return;
            Thread pendingThread = null;
            // Earlier part results are folded into allSent; the one arriving when sentCount is
            // partCount-1 decides the status. E.g. with 3 parts, two results are folded and the
            // third sets 1 or 2.
            if (intent.getAction().equals("com.example.smspro.MESSAGE_SENT_ACTION")) {
                if (sentCount != partCount-1) { // is not last part
                    // not last - polling part
                    // if part result is OK - change global result.
                    allSent = allSent && (getResultCode() == RESULT_OK);
                    sentCount++;
                    return;
                } else {
                    // if last - global result change and end
                    // of message
							if (allSent && (getResultCode() == RESULT_OK)) //все части были отправлены успешно
								message.sendState = 1;
							else {
								// statusDetail records the result code of the final part only.
								message.sendState = 2;
								message.statusDetail = "SentCode: " + getResultCode();
					}
					sendResults.setValue(message);
							pendingThread = new Thread(new MessageUpdateTask(new MessageRepository(getApplication()), message));
                }
            } else if (intent.getAction().equals("com.example.smspro.MESSAGE_RECEIVED_ACTION")) {
            // Delivery reports are processed only after a successful send, sendState 1.
            if (message.sendState != 1) //Если сообщение не отправлено, выход
								return;
                if (receivedCount != partCount - 1) { // is not last part
                	allReceived = allReceived && (getResultCode() == RESULT_OK);
                    receivedCount++;
                    return;
                } else {
                    // last part of message
							if (allReceived && (getResultCode() == RESULT_OK)) {
								message.deliveryState = 1;
								// sendState -1 marks a finished message, so later delivery
								// broadcasts return at the check above.
								message.sendState = -1;//заверши
							}
							else {
								message.deliveryState = 2;
								// A null statusDetail gives no leading space; otherwise the send text
								// is kept before it.
								message.statusDetail = (message.statusDetail == null ? "" : message.statusDetail + " ")
										+ "ReceivedCode: " + getResultCode();
							}
							sendResults.setValue(message);
							
							pendingThread = new Thread(new MessageUpdateTask(new MessageRepository(getApplication()), message));
                }
            } else {
                return;
            }

			// Both final branches set pendingThread; every other path has already returned.
			pendingThread.start();
        }
    }
}
