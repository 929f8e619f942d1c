/*
 * Runs a game's payment activation, encrypted data download and achievement upload as one J2ME
 * form. Three public static entry points reuse the shared `instance`, pick the first screen and
 * start a worker thread. They then block until `finished` is set, which happens only after the
 * worker's loop ends. Screen methods set `state`: commandAction reacts to user commands in the
 * waiting states, and run() performs the network or SMS work for the working states. Account data,
 * per-activation paid amounts and pending SMS data live in static or instance fields that are
 * persisted to records 1 to 3 of a record store.
 */
package eldato;

import com.samsung.util.SM;
import com.samsung.util.SMS;

import talvetec.HttpRequest;
import talvetec.HttpResponse;

import passport.PassportApi;
import shenzhoufu.ShenzhoufuPay;
import wapcharge.WapCharge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 拉阔充值、下载和成就上传表单
 */
public final class LiveChargeForm extends Form implements CommandListener,
		Runnable, ItemStateListener {

	/** 各激活项已充值的金额 */
	private static Hashtable activationCounts = new Hashtable();
	/** 未完成的短信激活信息 */
	private Hashtable pendingActivations = new Hashtable();
	/** 服务端返回的付费信息 */
	private Hashtable responseValues = new Hashtable();
	/** 各激活项最后的充值时间 */
	private static Hashtable activationTimes = new Hashtable();
	/**
	 * 如下是充值的一些数据，在充值过程中会修改和存储下来
	 */
	/** 拉阔ID */
	private static String accountName = "";
	/** 密码 */
	private static String password = "";
	/** 手机号码 */
	private static String mobile = "";
	/**
	 * Mobile-linked token received with `mobile` from the live-info service or the info URL; sent
	 * with later requests and persisted in record 2.
	 */
	private static String authToken = "";
	/** 是否使用代理 */
	private static boolean useProxy = false;
	/** 用户总拉币 */
	private static int totalCoins = 0;
	/**
	 * Session key taken from field 2 of a login response or the "key" pay-info value. It is
	 * cleared on a failed login or a new registration and is not written by saveAccountData.
	 */
	private static String liveKey = "";
	/**
	 * Taken from field 3 of a successful login response; uploadAchievement sends it as the uid
	 * parameter.
	 */
	private static String uid = "";
	/**
	 * Per-activation time restored by startActivation, sent with every pay-info request and
	 * appended to the exchange URL; reset to now after each successful charge.
	 */
	private static long lastChargeTime = 0L;
	/**
	 * Single shared form created lazily by checkAndCharge, downloadKeyData or showAchieveForm and
	 * reused across calls, so per-flow fields must be reset before each use.
	 */
	public static LiveChargeForm instance = null;
	/**
	 * 如下是一些用户界面的控制参数和数据
	 */
	/** 表示 当前操作是否已完成 */
	private boolean finished = false;
	/** 表示 当前操作是否成功 */
	private boolean result = false;
	/** 状态 */
	private int state = -1;
	/** 输入完成以后返回到的状态 */
	private int returnState = -1;
	/** 登录完成后的处理方式 */
	private int mode = -1;
	/** 已充值金额 */
	private int paidAmount = 0;
	/** 表示当前正在运行 */
	public boolean running = true;
	/** 状态信息 */
	private StringItem statusItem = null;
	/** 详细信息 . 包括流程控制信息及错误码之类 */
	private StringItem detailItem = null;

	/** 确定命令 */
	private Command okCommand = null;
	/** 返回命令 */
	private Command backCommand = null;
	/**
	 * Added only on the login form; handleRegisterCommand ends the flow with a false result in
	 * states 3, 5, 6, 10 and 11.
	 */
	private Command registerCommand = null;
	/** 额外的命令 暂不使用 */
	private Command extraCommand = null;
	
	/** 官方网站充值命令  */
	private Command websiteCommand = null;
	
	/** 清除帐号并重新注册  */
	private Command clearCommand = null;
	
	/** 拉阔ID 用户名 & 密码输入框 */
	private TextField idField = null;
	private TextField pwdField = null;

	/** 神州付所需的一些资料 */
	private TextField cardNoField = null;
	private TextField cardPwdField = null;

	/** 拉阔登录 or 其它第3方充值 的选择*/
	private ChoiceGroup loginChoice = null;

	/** 拉阔登录 or 注册 */
	private ChoiceGroup accountChoice = null;

	/** 激活失败之后的处理方式 */
	private ChoiceGroup failChoice = null;

	/** 充值方式 */
	private ChoiceGroup payChoice = null;

	private String title = "";
	private String gameCode = "";
	/**
	 * Sent with pay-info and quick-registration requests; requestRegister swaps a null value for
	 * an empty string.
	 */
	private String referCode = "";
	/** 应用属性 */
	public static String appCode;
	public static String appVersion;
	public static String partnerId;

	/** 在一份激活流程中的步骤 */
	private int step = 1;
	/** 每次提交的激活次数 */
	private int serviceTimes = 0;
	/**
	 * Set from the "servicename" pay-info value and appended to the success text by exchangeCoins
	 * when it is not empty.
	 */
	private String serviceName = "";
	/**
	 * Order-submit URL for card payments, taken from the "payurl" value in pay-info case 3.
	 */
	private String payUrl = "";
	/**
	 * Polling URL that submitCardOrder passes to ShenzhoufuPay.queryOrder until the order settles.
	 */
	private String checkUrl = "";
	/** 当前的重试次数 */
	private int retryCount = 0;
	/** 最大重试次数 */
	private int maxRetries = 1;
	/** 选择的充值卡面额 */
	private int cardAmount = 0;
	/** SMS 所需的一些数据 */
	private String shortCode = "";
	/**
	 * SMS body prefix; sendActivationSms appends the 1-based number of the activation being sent.
	 */
	private String smsContent = "";
	/**
	 * Server price label shown in the activation progress text.
	 */
	private String priceText = "";
	/** 需要激活的总次数 */
	private int totalActivations;
	/** 每次激活的金额 */
	private int unitPrice = 0;
	/** 当前激活计数 */
	private int activatedCount = 0;
	/** 在一份激活流程中已发送短信的数目 */
	private int smsCount = 0;
	/** 成功发送短信的次数 */
	private int successCount = 0;
	/** 神州付的金额列表 */
	private int[] amounts = null;
	/** 下载到的数据 */
	private byte[] downloadedData;
	/** 用于下载的 key 值 */
	private String downloadKey = "";

	/** 是否使用短信直接发送 */
	private boolean useSmsMode = true;
	/**
	 * Used by openWebsite for platformRequest and notifyDestroyed.
	 */
	private MIDlet midlet;
	/**
	 * 当前流程信息
	 */
	/** 激活代码 */
	private String activityId = "";
	/** 激活类型 */
	private String accountType = "0";
	/** 需要充值的总金额 */
	private int targetAmount;
	/** 用户信息地址 */
	private String infoUrl = "";
	/**
	 * Values that requestLiveInfo parsed from code-0 responses, at the same index as their key in
	 * infoKeys.
	 */
	private String[] infoValues = null;
	private String[] infoKeys = null;
	/**
	 * 成就的分数和描述信息
	 */
	private String score;
	/**
	 * Score and message sent as the score and msg parameters by uploadAchievement.
	 */
	private String achieveMsg;
	/**
	 * Sent as the reg parameter of the live-info request; true when the user chose a new account
	 * and false for an existing ID.
	 */
	boolean registerNew = false;

	static {
		/**
		 * 在创建此类的时候 从数据库读取游戏的状态值 , 读取失败则新建记录
		 */
		String storeName = "";

		boolean needInit = false;
		RecordStore store = null;
		// Any failure to read records 1 and 2, such as a missing store or a short record, falls
		// through to creating default records.
		try {
			loadActivationCounts();
			loadAccountData();
		} catch (Exception e) {
			needInit = true;
		}

		if (needInit) {
			// 初始化并且存储
			try {
				// A new store gets three one-byte records, giving ids 1, 2 and 3, so the later
				// saves can call setRecord on them.
				store = RecordStore.openRecordStore(storeName, true,
						RecordStore.AUTHMODE_ANY, false);

				store.addRecord(new byte[] { 0 }, 0, 1);
				store.addRecord(new byte[] { 0 }, 0, 1);
				store.addRecord(new byte[] { 0 }, 0, 1);

			} catch (Exception e) {
				e.printStackTrace();
			}
			closeStore(store);
			// Gives a fresh install a charge time before the first save of the counts and account
			// records.
			lastChargeTime = System.currentTimeMillis();

			saveActivationCounts();
			saveAccountData();
		}
		// Cleared here; readAppProperties fills these from the MIDlet before any network call in
		// checkAndCharge and showAchieveForm.
		appCode = "";
		appVersion = "";
		partnerId = "";
	}

	/**
	 * Builds the commands, fields and choices and registers the listeners; nothing is appended
	 * until a show method runs.
	 */
	public LiveChargeForm(MIDlet midlet) {
		super("");
		this.midlet = midlet;
		initComponents();
	}

	/**
	 * Sets `running` before starting the thread so run() enters its loop. Each call starts a new
	 * thread that reads the same `state`.
	 */
	private void startThread() {
		running = true;
		new Thread(this).start();
	}

	/**
	 * Only clears the loop flag. run() sees it within one 300 ms cycle and then sets `finished`,
	 * which releases the blocking entry point.
	 */
	private void stopRunning() {
		running = false;
	}

	/**
	 * Progress layout used by the worker states; it has no commands, so the user cannot interrupt
	 * the running request.
	 */
	private void showProgress() {
		this.clearForm();
		clearCommands();
		this.append(statusItem);
		this.append(detailItem);
	}

	/**
	 * Entry menu (state 1) that resets step to 1. It preselects the second option, so OK by
	 * default starts the direct phone payment.
	 */
	private void showPayMenu() {
		state = 1;
		step = 1;
		clearForm();
		clearCommands();

		// Shows the saved ID and password with the title when an account exists.
		if (accountName == null || "".equals(accountName)) {
			statusItem.setText(title);
		} else {
			statusItem.setText(title + ""
					+ accountName + ""
							+ password);
		}

		this.append(statusItem);

		this.append(loginChoice);
		loginChoice.setSelectedIndex(1, true);
		this.append("");
		this.addCommand(okCommand);
		this.addCommand(backCommand);
	}

	/**
	 * State 3 keeps only Back, and Back in state 3 ends the flow with result false.
	 */
	private void showError() {
		state = 3;
		this.clearForm();
		this.clearCommands();
		statusItem.setText("");
		this.append(statusItem);
		this.append(detailItem);
		this.addCommand(backCommand);
	}

	/**
	 * State 2; OK there ends the flow with result true, which is what checkAndCharge and
	 * showAchieveForm return.
	 */
	private void showSuccess() {
		state = 2;
		this.clearForm();
		this.clearCommands();
		this.append(statusItem);
		this.addCommand(okCommand);
	}

	/**
	 * State 11; OK resubmits the login, clearCommand registers a new account, and registerCommand
	 * abandons the flow.
	 */
	private void showLoginForm() {
		state = 11;
		this.clearForm();
		this.clearCommands();
		statusItem.setText("");
		this.append(statusItem);
		this.append(idField);
		this.append(pwdField);
		this.addCommand(okCommand);
		this.addCommand(clearCommand);
		this.addCommand(registerCommand);
	}

	/**
	 * Copies the typed credentials into the static fields; an empty ID redisplays the login form.
	 * Mode 13 goes straight to a pay-info request, which carries the credentials. Other modes
	 * queue state 7, where the worker calls doLogin. Both paths need a mobile number, so without
	 * one an auth request runs first and returnState records where to resume.
	 */
	private void submitLogin() {
		accountName = idField.getString();
		password = pwdField.getString();
		if (accountName == null || "".equals(accountName)) {
			showLoginForm();
			return;
		}
		// Mode 13 is the direct phone payment path set by startAutoLogin and the ID-login menu
		// choice.
		if (mode == 13) {
			if (mobile == null || "".equals(mobile)) {
				// 如果还没有授权 则需要重新请求授权
				returnState = 13;
				registerNew = false;
				showAuthRequest();
				return;
			}
			this.showPayInfoRequest();
		}else{
			//拉阔id相关的充值页面
			if (mobile == null || "".equals(mobile)) {
				// 如果还没有授权 则需要重新请求授权
				returnState = 7;
				registerNew = false;
				showAuthRequest();
				return;
			}
			// State 7 makes run() call doLogin; on success it goes on to card waiting for mode 31
			// or to achievement upload otherwise.
			state = 7;
			showProgress();	
		}
		
	}

	/**
	 * State 6. The register/login choice is shown only when no account is saved, and
	 * handleOkCommand tells the two layouts apart by whether item 1 is that choice.
	 */
	private void showAccountForm() {
		state = 6;
		this.clearForm();
		this.clearCommands();
		statusItem.setText("");
		this.append(statusItem);
		if (accountName == null || "".equals(accountName)) {
			this.append(accountChoice);
			accountChoice.setSelectedIndex(1, true);
		}
		this.append(idField);
		this.append(pwdField);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
	}

	/**
	 * 注册一个新ID && 密码
	 */
	private void registerNewAccount() {
		// Clears the stored credentials and session key before registering. In mode 13 the
		// pay-info request itself returns new credentials, which handlePayInfo stores. Other modes
		// use state 12 for an explicit quick registration.
		accountName = "";
		password = "";
		idField.setString(accountName);
		pwdField.setString(password);
		liveKey = "";
		if (mode == 13) {
			if (mobile == null || "".equals(mobile)) {
				// 如果还没有授权 则需要重新请求授权
				returnState = 13;
				registerNew = true;
				showAuthRequest();
				return;
			}
			this.showPayInfoRequest();
		}else{
			//拉阔id相关的充值页面
			if (mobile == null || "".equals(mobile)) {
				// 如果还没有授权 则需要重新请求授权
				returnState = 12;
				registerNew = true;
				showAuthRequest();
				return;
			}
			state = 12;
			showProgress();
		}
		
	}

	/**
	 * State 42 makes the worker run handleAuthRequest, which obtains the mobile number and token.
	 */
	private void showAuthRequest() {
		state = 42;
		showProgress();
	}

	/**
	 * State 13 makes the worker run handlePayInfo, using `step` as the requested amount argument.
	 */
	private void showPayInfoRequest() {
		state = 13;
		showProgress();
	}

	/**
	 * State 14 makes the worker run activateRounds with the serviceTimes loaded from pay-info case
	 * 1.
	 */
	private void showActivateRounds() {
		state = 14;
		showProgress();
	}

	/**
	 * State 16 makes the worker call exchangeCoins to deduct coins through the "uselburl" value.
	 */
	private void showExchange() {
		state = 16;
		showProgress();
	}

	/**
	 * 准备短信激活所需的数据
	 */
	private void prepareSmsActivation() {
		if (totalCoins < 600) {
		}
		// Local SMS fallback used when the server cannot be reached, with a fixed unit price of
		// 100. For example, target 600 with 200 already paid gives activatedCount 2 and
		// totalActivations 6. The message fields are joined with '#', and the send step appends
		// the activation number.
		unitPrice = 100;
		activatedCount = paidAmount / unitPrice;
		priceText = "";
		totalActivations = targetAmount / unitPrice;

		shortCode = "";
		smsContent = "" + gameCode + "#"
				+ accountName + "#" + activityId + "#" + accountType + "#";

		this.updateActivationText();
	}

	/**
	 * State 21 makes the worker send one SMS; the number shown is the one about to be sent, which
	 * is activatedCount + 1.
	 */
	private void showSmsSending() {
		state = 21;
		this.clearForm();
		this.clearCommands();
		statusItem.setText("您正在激活第"
				+ (activatedCount + 1) + "" + priceText + "");
		this.append(statusItem);
	}

	/**
	 * State 20. Its OK handler maps the options to: switch proxy and retry the phone payment,
	 * pay-info with step 2, or the card route with step 3.
	 */
	private void showFailChoice() {
		state = 20;
		this.clearForm();
		this.clearCommands();
		this.append(failChoice);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
	}

	/**
	 * State 22 detail screen; Back returns to the pay menu.
	 */
	private void showDetail() {
		state = 22;
		this.clearForm();
		this.clearCommands();
		detailItem.setText("");
		this.append(detailItem);
	}

	/**
	 * State 23. OK moves to state 21 and sends the next SMS, and Back shows the error screen,
	 * which ends the flow.
	 */
	private void showConfirm() {
		state = 23;
		this.clearForm();
		this.clearCommands();
		this.append(statusItem);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
	}

	/**
	 * State 30. The channel list comes from pay-info case 3, which rebuilds payChoice with a final
	 * phone-payment entry. The server "msg" value is shown above it.
	 */
	private void showPayChannels() {
		state = 30;
		this.clearForm();
		this.clearCommands();
		this.append(getInfoValue("msg"));
		this.append(payChoice);
		statusItem.setText("说明：\n拉币用于拉阔社区所有游戏消费，1元等值100拉币请使用全国通用的中国移动神州行充值卡来进行充值，不可使用地方卡。\n友情提示:\n充值卡内的金额将一次全额扣除，请务必选择与您的充值卡面额相同的消费金额。如果您选择的消费金额小于充值卡的实际面额，我们无法给您退还差额部分！");
		this.append(statusItem);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
	}

	/**
	 * State 32. The choice is appended after the card fields and before the hint text, and
	 * itemStateChanged inserts or removes the ID fields just before that last item.
	 */
	private void showCardAccountChoice() {
		state = 32;
		this.showCardForm();
		this.append(accountChoice);

		this.append("拉阔ID用于记录消费后剩余拉币");
	}

	/**
	 * State 33, used when an account is already saved, so the ID fields are shown directly.
	 */
	private void showCardLoginForm() {
		state = 33;
		this.showCardForm();
		this.append(idField);
		this.append(pwdField);
		this.append("拉阔ID用于记录消费后剩余拉币");
	}

	/**
	 * Shared card layout that does not set `state`; callers set it first.
	 */
	private void showCardForm() {
		this.clearForm();
		this.clearCommands();
		statusItem.setText("您正在充值的是" + cardAmount
				+ "面额，请输入对应卡号密码.");
		this.append(statusItem);
		this.append(cardNoField);
		this.append(cardPwdField);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
	}

	/**
	 * State 31 makes the worker submit and poll the card order. The displayed figure is cardAmount
	 * × 100, so a 50 card shows 5000.
	 */
	private void showCardWaiting() {
		state = 31;
		this.clearForm();
		this.clearCommands();
		statusItem.setText("" + accountName
						+ "" + cardAmount
						* 100
						+ ""
						+ "预计需要1到2两分钟，请耐心等候\n" + ""
						+ "" + "手机直接支付更方便");
		this.append(statusItem);
		this.append(detailItem);
	}

	/**
	 * State 41 makes the worker call downloadData.
	 */
	private void showDownloading() {
		state = 41;
		this.clearForm();
		this.clearCommands();
		statusItem.setText("下载中，请稍候...");
		this.append(statusItem);
	}

	/**
	 * State 50: achievement upload with a choice between a new and an existing ID; OK sets mode 51
	 * before registering or logging in.
	 */
	private void showAchieveChoice() {
		state = 50;
		this.clearForm();
		this.clearCommands();
		statusItem.setText(title);
		this.append(statusItem);
		this.append(accountChoice);
		this.append("拉阔ID用于记录您的成就");
		this.addCommand(okCommand);
		this.addCommand(backCommand);
	}

	/**
	 * State 52: achievement upload with the ID fields shown directly.
	 */
	private void showAchieveLogin() {
		state = 52;
		this.clearForm();
		this.clearCommands();
		statusItem.setText(title);
		this.append(statusItem);
		this.append(idField);
		this.append(pwdField);
		this.append("拉阔ID用于记录您的成就");
		this.addCommand(okCommand);
		this.addCommand(backCommand);
	}

	/**
	 * State 51 makes the worker call uploadAchievement; it is reached through state 7 after a
	 * successful login in mode 51.
	 */
	private void showAchieveUploading() {
		state = 51;
		this.clearForm();
		this.clearCommands();
		statusItem.setText("正在上传您的成就...");
		this.append(statusItem);
	}

	/**
	 * Starts the direct phone payment (mode 13). A saved account is reloaded into the fields and
	 * submitted; without one, the auth request runs and then continues to pay-info.
	 */
	private void startAutoLogin() {
		mode = 13;
		step = 1;
		try {
			loadAccountData();
			idField.setString(accountName);
			pwdField.setString(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (accountName != null && !"".equals(accountName)) {
			this.submitLogin();
		} else {
			registerNew = false;
			showAuthRequest();
		}
	}

	/**
	 * Mode 31 makes a successful login in state 7 continue to the card waiting screen.
	 */
	private void startCardPayment() {
		mode = 31;
		try {
			loadAccountData();
		} catch (Exception e) {
		}
		if (accountName != null && !"".equals(accountName)) {
			// 已有帐号 则直接输入帐号信息
			showCardLoginForm();
		} else {
			showCardAccountChoice();
		}
	}

	/**
	 * Removes every command the form may carry, so each screen starts with no commands before
	 * adding its own.
	 */
	private void clearCommands() {
		this.removeCommand(okCommand);
		this.removeCommand(backCommand);
		this.removeCommand(registerCommand);
		this.removeCommand(extraCommand);
		this.removeCommand(websiteCommand);
		this.removeCommand(clearCommand);
	}

	/**
	 * Worker loop that polls `state` every 300 ms. Working states are 7 (login), 12 (quick
	 * registration), 13 (pay info), 14 (WAP rounds), 16 (coin exchange), 21 (SMS), 31 (card
	 * order), 41 (download), 42 (auth) and 51 (achievement upload). Each handler normally moves to
	 * a waiting screen; a handler that leaves `state` unchanged runs again on the next cycle. An
	 * exception ends the loop, and `finished` is then set either way.
	 */
	public final void run() {
		try {
			while (running) {
				switch (state) {
				case 7: {
					if (doLogin() < 0) {
						showLoginForm();
					} else if (mode == 31) {
						showCardWaiting();
					} else {
						showAchieveUploading();
					}
					break;
				}

				case 12: {
					// 快速注册
					handleQuickRegister();
					break;
				}

				case 13: {
					// 进行完登录之后的操作
					handlePayInfo();
					break;
				}

				case 14: {
					// 使用第3方渠道充值
					activateRounds();
					break;
				}

				case 16: {
					exchangeCoins();
					break;
				}

				case 21: {
					sendActivationSms();
					break;
				}

				case 31: {
					submitCardOrder();
					break;
				}

				case 41: {
					downloadData();
					break;
				}

				case 42: {
					handleAuthRequest();
					break;
				}

				case 51: {
					uploadAchievement();
					break;
				}

				default:
					break;
				}

				sleep(300);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		finished = true;
	}

	/**
	 * An interrupt is only printed, so the loop carries on.
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the newest line on top of the detail text and echoes it to the console.
	 */
	private void log(final String str) {
		String text = "--" + str + "\n" + detailItem.getText();
		System.out.println(text);
		detailItem.setText(text);
	}

	/**
	 * Falls back to local SMS activation only when live-info did not return code 2 and fetching
	 * the info URL also failed. The URL is fetched only when the code is not 2. Returns to login
	 * or registration when returnState is 7 or 12, and otherwise requests pay info.
	 */
	private void handleAuthRequest() {
		if (requestLiveInfo() != 2 && !fetchUserInfoUrl()) {
			prepareSmsActivation();
		} else if (returnState == 7 || returnState == 12) {
			state = returnState;
		} else {
			showPayInfoRequest();
		}
	}

	/**
	 * Posts the game, phone and account data, and accepts only bodies served as "audio/midi". The
	 * body starts with an int code. Code 0 is followed by key/value UTF pairs ended by an empty
	 * key or value, then the info URL. Code 1 carries only the info URL, and code 2 carries the
	 * mobile number and token. It returns -902 for a wrong content type, -901 when network access
	 * is refused, and -106 for other failures, including a short body.
	 */
	private int requestLiveInfo() {
		log("尝试获取您的个人信息，代理：" + useProxy);
		StringBuffer params = new StringBuffer();

		params.append("" + gameCode);
		params.append("&mobile=" + mobile);
		params.append("" + accountName);
		params.append("" + password);
		params.append("&reg=" + registerNew);
		params.append("" + partnerId);
		params.append("" + authToken);

		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		try {
			HttpRequest request = new HttpRequest("http://203.0.113.10:8081/gs/getliveinfo.do", "POST",
					params.toString(), headers, false);
			HttpResponse response = new HttpResponse();
			response = HttpRequest.execute(request, useProxy, "");
			if (!"audio/midi".equals(response.getContentType())) {
				return -902;
			}

			byte[] responseBody = response.getBody();
			ByteArrayInputStream bais = new ByteArrayInputStream(responseBody);
			DataInputStream dis = new DataInputStream(bais);

			int code = dis.readInt();
			if (code == 0) {
				Vector values = new Vector();
				Vector keys = new Vector();
				String key = null;
				// readUTF never returns null; a body without an empty terminator ends with an
				// EOFException and a result of -106.
				while ((key = dis.readUTF()) != null && !"".equals(key)) {
					keys.addElement(key);
					String value = dis.readUTF();
					if (value == null || "".equals(value)) {
						break;
					}
					values.addElement(value);
				}
				infoUrl = dis.readUTF();

				infoValues = new String[values.size()];
				infoKeys = new String[keys.size()];
				keys.copyInto(infoKeys);
				values.copyInto(infoValues);
			} else if (code == 1) {
				infoUrl = dis.readUTF();
			} else if (code == 2) {
				mobile = dis.readUTF();
				authToken = dis.readUTF();
			}
			dis.close();
			bais.close();
			return code;
		} catch (SecurityException e) {
			return -901;
		} catch (Exception e) {
			return -106;
		}
	}
	
	/**
	 * Fetches the info URL saved by requestLiveInfo and takes the mobile number and token when the
	 * leading int is zero or more. Any exception, or a negative code, returns false.
	 */
	private boolean fetchUserInfoUrl() {

		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		try {
			HttpRequest request = new HttpRequest(infoUrl, "GET", null, headers, false);
			HttpResponse response = new HttpResponse();
			response = HttpRequest.execute(request, useProxy, "");
			byte[] responseBody = response.getBody();
			ByteArrayInputStream bais = new ByteArrayInputStream(responseBody);
			DataInputStream dis = new DataInputStream(bais);

			int code = dis.readInt();
			if (code >= 0) {
				mobile = dis.readUTF();
				authToken = dis.readUTF();
				dis.close();
				bais.close();
				return true;
			}
			dis.close();
			bais.close();

		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Ends the worker loop with a true result.
	 */
	private void finishSuccessfully() {
		result = true;
		stopRunning();
	}

	/**
	 * Returns the passport error code. A negative code, or a missing key field, clears liveKey. On
	 * success field 2 becomes liveKey and field 3 becomes uid, and the account record is
	 * rewritten.
	 */
	private int doLogin() {
		String response = requestLogin(accountName, password, gameCode,
				LiveChargeForm.appCode, LiveChargeForm.partnerId, LiveChargeForm.useProxy);

		int code = PassportApi.parseErrorCode(response);
		if (code < 0) {
			liveKey = "";
			return code;
		}
		String key = PassportApi.getField(response, 2);
		if (key == null) {
			liveKey = "";
			return -1;
		}
		liveKey = key;
		uid = PassportApi.getField(response, 3);
		// 保存登录成功的信息
		saveAccountData();
		return code;
	}

	/**
	 * Returns "" without any network call when the account, password, service code or app code is
	 * missing or the service code is empty. A null partner becomes "".
	 */
	final String requestLogin(String account, String passwd, String serviceCode,
			String appCode, String partnerId, boolean useWap) {
		
		if (account == null || passwd == null || serviceCode == null
				|| serviceCode.equals("") || appCode == null) {
			return "";
		}
		if (partnerId == null) {
			partnerId = "";
		}

		Hashtable params = new Hashtable();
		params.put("api.url", "http://203.0.113.10:8081/gs/login.do");
		params.put("", account);
		params.put("", passwd);
		params.put("", serviceCode);
		params.put("", appCode);
		params.put("", partnerId);

		return PassportApi.requestApi(params, useWap);
	}

	/**
	 * Tries quick registration at most twice and switches the proxy setting after each failure. On
	 * success the new credentials are logged and submitted, and outside mode 13 that goes to state
	 * 7 login.
	 */
	private void handleQuickRegister() {
		for (int i = 0; i < 2; i++) {
			if (quickRegister()) {
				log("注册成功.\n拉阔ID：" + accountName + "" + password);
				submitLogin();
				return;
			}
			useProxy = !useProxy;
		}
		log("");
		showError();
		statusItem.setText("");
	}

	/**
	 * On success fields 2 and 3 of the response become the account and password and are copied
	 * into the input fields; they are not saved here.
	 */
	private boolean quickRegister() {
		log("正在为您快速注册拉阔ID.");

		String response = requestRegister(mobile, gameCode, referCode,
				appCode, useProxy);
		if (PassportApi.parseErrorCode(response) < 0) {
			log("快速注册出现错误: " + PassportApi.parseErrorCode(response));
			return false;
		}
		accountName = PassportApi.getField(response, 2);
		password = PassportApi.getField(response, 3);
		idField.setString(accountName);
		pwdField.setString(password);

		return true;
	}

	/**
	 * Replaces a null mobile or referrer with "" and a null app code with "0" before sending.
	 */
	final String requestRegister(String mobile, String serviceCode,
			String referCode, String appCode, boolean useWap) {

		if (mobile == null) {
			mobile = "";
		}
		if (appCode == null) {
			appCode = "0";
		}
		if (referCode == null) {
			referCode = "";
		}
		Hashtable params = new Hashtable();
		params.put("api.url", "http://203.0.113.10:8081/gs/reg.do");
		params.put("", mobile);
		params.put("", serviceCode);
		params.put("", referCode);
		params.put("", appCode);
		return PassportApi.requestApi(params, useWap);
	}

	/**
	 * Persists the current paid amount, then posts the full flow context to the pay-info service.
	 * A 200 response with a body resets smsCount, saves the pending SMS data and merges the
	 * returned key/value UTF pairs into responseValues. It then returns the leading int code.
	 * Errors map to -902 (wrong content type), -901 (network refused), -106 (request failure), -4
	 * (no response), -6 (unreadable body) and -5 (other status).
	 */
	private int requestPayInfo(int amount) {
		saveActivationCount(activityId, paidAmount);

		StringBuffer postInfoBuffer = new StringBuffer();
		postInfoBuffer.append("" + gameCode);
		postInfoBuffer.append("" + appVersion);
		postInfoBuffer.append("" + partnerId);
		postInfoBuffer.append("" + authToken);
		postInfoBuffer.append("" + appCode);
		postInfoBuffer.append("" + referCode);
		postInfoBuffer.append("");
		postInfoBuffer.append("" + activityId);
		postInfoBuffer.append("" + accountType);
		postInfoBuffer.append("" + targetAmount);
		postInfoBuffer.append("" + amount);
		postInfoBuffer.append("" + accountName);
		postInfoBuffer.append("" + password);
		postInfoBuffer.append("&key=" + liveKey);
		postInfoBuffer.append("&mobile=" + mobile);
		postInfoBuffer.append("&sms=" + smsCount);
		postInfoBuffer.append("" + lastChargeTime);

		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		HttpRequest payInfoRequest = new HttpRequest("http://203.0.113.10:8081/gs/getinfo.do",
					"POST", postInfoBuffer.toString(), headers, false);
		HttpResponse response = null;
		try {
			log("正在获取付费信息...");
			response = HttpRequest.execute(payInfoRequest, useProxy,
					"");
			if (!"audio/midi".equals(response.getContentType())) {
				return -902;
			}
		} catch (SecurityException e) {
			log("联网已被取消");
			return -901;
		} catch (Exception e) {
			log("");
			return -106;
		}

		if (response == null) {
			log("");
			return -4;
		}

		// The pairs are merged into the map without clearing it, so values from an earlier
		// response stay unless the server resends the key.
		if (response.getStatusCode() == 200 && response.getBody() != null) {
			smsCount = 0;
			saveActivation(activityId);
			byte[] responseBody = response.getBody();
			ByteArrayInputStream bais = new ByteArrayInputStream(responseBody);
			DataInputStream dis = new DataInputStream(bais);

			try {
				log("正在解析付费信息");

				int code = dis.readInt();
				String key = null;
				while ((key = dis.readUTF()) != null && !"".equals(key)) {
					String value = dis.readUTF();
					responseValues.put(key, value);
				}
				dis.close();
				bais.close();
				log("");
				return code;
			} catch (IOException ex) {
				ex.printStackTrace();
				log("" + ex);
				return -6;
			}
		}

		log("");
		log("responseCode==" + response.getStatusCode());
		return -5;
	}

	/**
	 * Retries once on a wrong content type, and on -106 switches the proxy and retries once more.
	 * Credentials returned by the server replace the stored ones. The result code picks the next
	 * screen: -901 goes to local SMS, the listed login errors to the login form, 0 is a completed
	 * charge, 1 starts WAP rounds, 2 gives SMS parameters, 3 gives card channels, and anything
	 * else is an error.
	 */
	private void handlePayInfo() {
		int loginResult = requestPayInfo(step);
		if (loginResult == -902) {
			loginResult = requestPayInfo(step);
		}
		if (loginResult == -106) {
			useProxy = !useProxy;
			loginResult = requestPayInfo(step);
		}

		String account = getInfoValue("");
		String pwd = getInfoValue("");
		String key = getInfoValue("key");
		if (account != null && !"".equals(account)) {
			accountName = account;
			password = pwd;
			saveAccountData();
			statusItem.setText("" + accountName + "\n" + "" + password + "\n");
		}
		// getInfoValue yields "" for a missing key, so a response without "key" leaves liveKey
		// empty.
		liveKey = key;

		switch (loginResult) {
		case -901:
			prepareSmsActivation();
			break;
		case -20:
		case -19:
		case -18:
		case -17:
		case -16:
		case -15:
		case -14:
		case -13:
		case -12:
		case -9:
		case -7:
			showLoginForm();
			break;
		// Server reports the outcome of a charge. "status" zero or more is success. A missing or
		// non-numeric status or consume value throws NumberFormatException, which ends run().
		case 0: {
			// 用户消费结果
			int figure = Integer.parseInt((String) responseValues.get("status"));
			// On success the target amount is recorded as paid, so hasEnough returns true for this
			// activation from then on.
			if (figure >= 0) {
				int amount = Integer.parseInt(getInfoValue("consume"));
				String balance = getInfoValue("balance");
				totalCoins += amount;
				lastChargeTime = System.currentTimeMillis();
				saveActivationCount(activityId, targetAmount);
				saveAccountData();
				statusItem.setText("激活成功\n拉阔ID: " + accountName + "\n"
						+ "" + password + "\n" + "本次扣除拉币: " + amount
						+ "\n" + "" + balance + "\n" + "");
				showSuccess();
			} else {
				showError();
				statusItem.setText(getInfoValue("msg"));
			}
			break;
		}
		// Server asks for WAP charge rounds: "times" is the round count and "trytimes" limits
		// re-requests when no round succeeds.
		case 1:
			serviceName = getInfoValue("servicename");
			serviceTimes = Integer.parseInt(getInfoValue("times"));
			maxRetries = Integer.parseInt(getInfoValue("trytimes"));
			statusItem.setText(statusItem.getText() + "" + serviceName
					+ "");
			log("" + serviceTimes + "");
			showActivateRounds();
			break;
		// Server supplies the SMS parameters, and updateActivationText shows the confirm screen
		// before anything is sent.
		case 2:
			priceText = getInfoValue("price");
			unitPrice = Integer.parseInt(getInfoValue(""));
			totalActivations = Integer.parseInt(getInfoValue("times"));
			shortCode = getInfoValue("shortcode");
			smsContent = getInfoValue("content");
			updateActivationText();
			break;
		// Server offers card denominations and channel names as comma-separated lists. The channel
		// names become the pay choices, and amounts[i] is the card value for choice i. For
		// example, amounts "10,30" with two channels give three choices, where index 2 is the
		// direct phone payment.
		case 3: {
			String amountList = getInfoValue("");
			String channelList = getInfoValue("");

			String[] amountArray = PassportApi.split(amountList, ",");
			String[] channelArray = PassportApi.split(channelList, ",");
			payUrl = getInfoValue("payurl");
			checkUrl = getInfoValue("checkurl");
			amounts = new int[amountArray.length];
			for (int i = 0; i < amountArray.length; i++) {
				amounts[i] = Integer.parseInt(amountArray[i]);
			}
			
			// 最后一项为手机直接支付
			String[] channels = new String[channelArray.length + 1];
			// The extra last entry is how handleOkCommand in state 30 recognises the phone
			// payment, by comparing with payChoice.size() - 1.
			System.arraycopy(channelArray, 0, channels, 0, channelArray.length);
			channels[channelArray.length] = "手机直接支付";
			
			payChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, channels, null);

			showPayChannels();
			break;
		}
		default:
			showError();
			break;
		}
	}

	/**
	 * Runs serviceTimes WAP charge rounds and counts those whose result code is zero or more.
	 * Codes of -100 or below, such as the -103 and -104 from chargeStep, switch the proxy. All
	 * rounds succeeding leads to the coin exchange, and some succeeding re-requests pay info. None
	 * succeeding re-requests pay info while retryCount is below maxRetries and then shows the fail
	 * choice. For example, 3 rounds with 2 successes re-request pay info.
	 */
	private void activateRounds() {
		int count = 0;
		for (int i = 0; i < serviceTimes; ++i) {
			log("正在为您的拉阔ID " + accountName + "" + useProxy);
			String status = chargeStep(i);
			int success = PassportApi.parseErrorCode(status);
			if (success >= 0) {
				log("" + accountName + " 剩余拉币为：" + PassportApi.getField(status, 2));
				++count;
			} else {
				if (success <= -100) {
					// 网络异常 , 换一种代理方式
					useProxy = !useProxy;
				}
				log(success + "");
			}
		}

		// serviceTimes 0 gives count 0 and takes the retry path rather than the exchange.
		if (count >= serviceTimes && count > 0) {
			showExchange();
			saveAccountData();
		} else if (count > 0) {
			showPayInfoRequest();
		} else {

			if (retryCount < maxRetries) {
				log("");
				showPayInfoRequest();
				retryCount++;
			}else{
				retryCount = 0;
				showFailChoice();
			}

		}
	}

	/**
	 * 执行一步充值
	 * 
	 * @param step
	 *            步骤序号
	 * @return 充值结果串
	 */
	public final String chargeStep(int step) {
		// Builds one WapCharge from the pay-info values "payurl" plus the round number, "steps",
		// "position" split on '!', and "viacode". Status 1 is success, and the response body,
		// decoded as UTF-8 when possible, is the result. Other outcomes produce a "code,text"
		// string, which parseErrorCode and getField read in activateRounds.
		WapCharge pay = null;
		String chargeResult;

		byte status = 0;

		try {
			String baseUrl = getInfoValue("payurl" + step);

			int steps = Integer.parseInt(getInfoValue("steps"));
			byte[] positions = WapCharge.parsePositions(PassportApi.split(getInfoValue("position"), "!"));
			byte viaCode = Byte.parseByte(getInfoValue("viacode"));

			pay = new WapCharge(baseUrl, useProxy, (byte) steps, positions, viaCode);

			status = pay.charge();
			HttpResponse response = pay.getResponse();
			// A success without a usable response still gives a negative code, so activateRounds
			// does not count the round.
			if (status == 1) {
				String okContent;
				if (response != null && response.getStatusCode() == 200) {
					try {
						okContent = new String(response.getBody(), "UTF-8");
					} catch (Exception e) {
						okContent = new String(response.getBody());
					}
				} else {
					okContent = "-1,Pay Success but Server return null";
				}
				chargeResult = okContent;
			} else {
				String message = pay.getErrorMessage();
				String codeText = "";
				if (response != null) {
					codeText = " / responseCode==" + response.getStatusCode();
				}
				chargeResult = "-104,Pay Error:" + message + codeText;
			}

		} catch (Exception e) {
			chargeResult = "-103,Exception:" + e.toString();
		}

		// Logs and reports failed rounds only.
		if (status != 1 && pay != null) {
			// 记录失败信息
			String text = "returnString==" + chargeResult;
			pay.log("PassPort.doCharge()");
			pay.log(text.getBytes());
			pay.report(gameCode, appVersion, status == 1 ? 0 : -1);
		}
		return chargeResult;
	}

	/**
	 * Deducts coins through the server-supplied "uselburl", missing when "" is returned, with
	 * lastChargeTime appended. A 200 body holds an int code followed, when the code is zero or
	 * more, by the paid coins and the remaining coins. Any failure shows the error screen.
	 */
	private void exchangeCoins() {
		String exchangeUrl = getInfoValue("uselburl");
		if ("".equals(exchangeUrl)) {
			statusItem.setText("");
			showError();
			return;
		}
		String url = exchangeUrl + "" + lastChargeTime;

		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		log("正在扣除拉币...");
		HttpRequest request = new HttpRequest(url,
					"GET", null, headers, false);
		HttpResponse response = new HttpResponse();
		try {
			response = HttpRequest.execute(request, useProxy, "");
		} catch (Exception e) {
			log("");
			showError();
			return;
		}

		if (response == null) {
			log("返回内容为空");
			showError();
			return;
		}

		if (response.getStatusCode() != 200 || response.getBody() == null) {
			// 服务端处理异常
			log("");
			statusItem.setText("");
			showError();
			return;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(response.getBody());
		DataInputStream dis = new DataInputStream(bais);

		try {
			// The paid coins are stored as this activation's paid amount, which hasEnough later
			// compares with the target.
			int code = dis.readInt();
			if (code >= 0) {
				// 扣除成功
				int paidCoins = dis.readInt();
				int leftCoins = dis.readInt();
				lastChargeTime = System.currentTimeMillis();
				totalCoins += paidCoins;
				saveActivationCount(activityId, paidCoins);
				saveAccountData();
				String message = "激活成功\n拉阔ID: " + accountName + "\n"
						+ "" + password + "\n" + "本次扣除拉币: " + paidCoins
						+ "\n" + "" + leftCoins + "\n";

				if (!"".equals(serviceName)) {
					message += "" + serviceName
							+ "";
				}
				message += "";
				statusItem.setText(message);
				showSuccess();

			} else {
				// 扣除失败
				log("扣除拉币出现异常");
				showError();
				statusItem.setText("");
			}
		} catch (Exception e) {
			log("");
			statusItem.setText("");
			showError();
		}
	}

	/**
	 * Submits the card number and password as an order. Result index 0 is the code and index 2 the
	 * order id. Codes -425, -417, -422 and -415 send the user back to the card login form with an
	 * item inserted on top, and other negative codes show the error. The order is then polled once
	 * a second. Status 0 leads to pay info so coins can be consumed, and 2, -423 and -419 keep
	 * polling.
	 */
	private void submitCardOrder() {
		String account = "" + accountName + "\n";
		String accountInfo = account + "" + password + "\n";

		try {
			log("正在提交订单");
			String[] orderInfoArray = ShenzhoufuPay.submitOrder(liveKey,
					gameCode, appVersion, appCode, "" + cardAmount,
					cardNoField.getString(), cardPwdField.getString(), payUrl);
			int payResultCode = Integer.parseInt(orderInfoArray[0]);
			// These four codes lead back to a form where the card and ID data can be re-entered.
			if (payResultCode == -425 || payResultCode == -417 || payResultCode == -422 
					|| payResultCode == -415) {
				showCardLoginForm();
				insert(0, new StringItem("",
						""));
				return;
			}

			if (payResultCode < 0) {
				log("" + payResultCode
						+ "\n神州行充值出现异常情况。" + "");

				showError();
				statusItem.setText(accountInfo);
				return;
			}

			// 订单处理中
			log("订单正在处理");

			String orderId = orderInfoArray[2];
			int result;
			do {
				sleep(1000);
				String[] resultInfo = ShenzhoufuPay.queryOrder(orderId,
						this.checkUrl);
				result = Integer.parseInt(resultInfo[0]);
				System.out.println(resultInfo[0] + "  " + resultInfo[1]);
				if (result == 0) {
					// 订单处理完毕
					log("订单已成功处理");
					showPayInfoRequest();
					return;
				}
			} while (result == 2 || result == -423 || result == -419);

			// After polling stops on any other code, the same four codes return to the card login
			// form and the rest show an error.
			if (result != -425 && result != -417 && result != -422 
					&& result != -415) {
				log("" + result
						+ "\n神州行充值出现异常情况。" + "");
				showError();
				statusItem.setText(accountInfo);
				return;
			}
			showCardLoginForm();
			insert(0, new StringItem("",
					""));

		} catch (Exception e) {
			log("");
			showError();
		}

	}

	/**
	 * Shows progress and leads to the confirm screen. A partial payment shows sent and remaining
	 * counts: paid 200 of 600 with 2 sent and 6 in total shows 4 remaining. Otherwise it shows the
	 * total count. Saved credentials are added when present.
	 */
	private void updateActivationText() {
		String totalCharge = "";

		if (paidAmount > 0 && paidAmount < targetAmount) {
			totalCharge = "" + activatedCount
					+ "次，还需激活" + (totalActivations - activatedCount)
					+ "" + priceText + "";
		} else {
			totalCharge = "" + totalActivations
					+ "" + priceText + "";
		}
		if (accountName != null && !"".equals(accountName)) {
			totalCharge += "" + accountName + "\n";
			totalCharge += "" + password + "\n";
		}
		totalCharge += "";
		statusItem.setText(totalCharge);
		showConfirm();
	}

	/**
	 * Sends one activation SMS whose body is smsContent followed by the next activation number. A
	 * confirmed send adds unitPrice to paidAmount, persists the count, and returns to the confirm
	 * screen for the next SMS until the target is reached. Then the paid amount is added to the
	 * coin balance. A failed send offers a retry through the confirm screen.
	 */
	private void sendActivationSms() {
		boolean sent = false;
		// The non-SMS branch uses checkSmsPermission, which returns true for any input, so that
		// branch counts the activation as sent.
		if (useSmsMode) {
			// 发送短信
			sent = sendSms(shortCode, smsContent
					+ (activatedCount + 1));
		} else {
			sent = checkSmsPermission(shortCode, smsContent
					+ (activatedCount + 1));
		}
		if (sent) {
			++smsCount;
			++successCount;

			paidAmount += unitPrice;
			saveActivationCount(activityId, paidAmount);

			activatedCount += 1;
			if (paidAmount < targetAmount) {
				// Example: 3 of 6 sent gives "3 sent, 3 remaining".
				String totalCharge = "" + activatedCount
						+ "次，还需激活" + (totalActivations - activatedCount)
						+ "" + priceText + "";

				if (accountName != null && !"".equals(accountName)) {
					totalCharge += "" + accountName + "\n";
					totalCharge += "" + password + "\n";
				}

				totalCharge += "";

				statusItem.setText(totalCharge);
				showConfirm();
			} else {
				// 同时更新余额
				totalCoins += paidAmount;
				// Target reached: the whole paid amount is added to the local coin balance and
				// saved to record 2.
				saveAccountData();

				// 删除这条数据
				pendingActivations.remove(activityId);

				String totalCharge = "您已成功支付" + targetAmount + "";
				// Overpayment happens when the target is not a multiple of the unit price: target
				// 250 with unit 100 needs 3 SMS, giving 300 and an excess of 50.
				if (paidAmount - targetAmount > 0) {
					// 提示剩余拉币的的去处
					if (accountName != null && !"".equals(accountName)) {
						totalCharge += "" + accountName + " 对应的账户中。\n";
					} else {
						totalCharge += "剩余拉币保存在您拉阔ID对应的账户中。\n";
					}
				}

				totalCharge += "";
				statusItem.setText(totalCharge);
				showSuccess();
				
			}
			// Stores the current SMS parameters under activityId and rewrites record 3, whether or
			// not the activation is complete.
			saveActivation(activityId);

		} else {
			statusItem.setText("发送错误\n\n 是否重试？");
			showConfirm();
		}

	}

	/**
	 * Posts the game code and key, and repeats once if the content type is not "audio/midi". A
	 * request exception switches the proxy once and returns with state 41 unchanged, so run()
	 * tries again after 300 ms. A second exception shows the error. A body starting with four zero
	 * bytes is success: the rest is kept (10 bytes give 6) and the loop stops.
	 */
	private void downloadData() {
		if (gameCode == null || gameCode.equals("")
				|| downloadKey == null || downloadKey.equals("")) {
			showError();
			statusItem.setText("");
			return;
		}

		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		
		StringBuffer params = new StringBuffer();
		params.append("" + gameCode);
		params.append("" + downloadKey);
		params.toString().getBytes();
		HttpRequest request = new HttpRequest("http://203.0.113.10:8081/gs/down.do", "POST", params.toString(), headers, false);
		HttpResponse response = new HttpResponse();
		try {
			response = HttpRequest.execute(request, useProxy, "");
			if (!"audio/midi".equals(response.getContentType()))
				response = HttpRequest.execute(request, useProxy, "");
		}
		catch (SecurityException e)
		{
			log("联网已被取消");
			showError();
			statusItem.setText("");
			return;
		}
		catch (Exception e)
		{
			// 换一种代理方式再试一次
			if (retryCount < 1)
			{
				// retryCount is not reset by resetState, so this single retry is counted on the
				// shared instance.
				retryCount++;
				useProxy = !useProxy;
				return;
			}
			showError();
			statusItem.setText("");
			return;
		}
		    
		byte body[] = response.getBody();
		if (body == null)
		{
			showError();
			statusItem.setText("");
			downloadedData = null;
			return;
		}
		// The first four bytes hold the return code, and zero means success.
		if (body.length >= 4 && body[0] == 0 && body[1] == 0 && body[2] == 0 && body[3] == 0)
		{
			// 前4个字节为返回码
			downloadedData = new byte[body.length - 4];
			System.arraycopy(body, 4, downloadedData, 0, body.length - 4);
			stopRunning();
			return;
		}
		showError();
		statusItem.setText("");
		downloadedData = null;
	}

	/**
	 * Posts the score, message and uid, then reads the reply as text. It takes the quoted value
	 * after the first `:"` in the text, but only when "code" appears past position 0. "1" and
	 * "-56" count as success, and everything else, including an exception, shows the failure text.
	 */
	private void uploadAchievement() {
		// 上传个人成就信息
		StringBuffer params = new StringBuffer();
		params.append("cmd=update");
		params.append("" + gameCode);
		params.append("" + appCode);
		params.append("&event=1");
		params.append("&score=" + score);
		params.append("&msg=" + achieveMsg);
		params.append("&uid=" + uid);
		System.out.println(params.toString());

		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		try {
			HttpRequest request = new HttpRequest("http://203.0.113.10:8081/passport/achieve.do", "POST",
					params.toString(), headers, false);
			HttpResponse response = new HttpResponse();
			response = HttpRequest.execute(request, useProxy, "");
			String text = new String(response.getBody(), "UTF-8");
			System.out.println(text);
			String retCode = "";
			int index = text.indexOf("code");
			if (index > 0) {
				// The search for `:"` starts at the beginning of the text, not at the "code"
				// match.
				int begin = text.indexOf(":\"") + 2;
				retCode = text.substring(begin, text.indexOf("\"", begin));
			} else {
				showError();
				statusItem.setText("您的成就上传失败!");
			}

			if ("1".equals(retCode) || "-56".equals(retCode)) {
				showSuccess();
				statusItem.setText("您的成就已上传!");
			} else {
				showError();
				statusItem.setText("您的成就上传失败!");
			}
		} catch (Exception e) {
			showError();
			statusItem.setText("您的成就上传失败!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the ID fields in step with the register/login choice. In states 32 and 50 they sit
	 * just before the trailing hint text, with index 0 removing them and index 1 inserting them.
	 * In state 6 they are the last two items and are appended or removed at the end.
	 */
	public final void itemStateChanged(Item item) {

		if (item == accountChoice && (state == 32 || state == 50)) {
			try {
				int count = size();
				switch (accountChoice.getSelectedIndex()) {
				case 0:
					// The password field being second from last means the ID fields are present;
					// deleting size()-2 twice removes the password field and then the ID field.
					if (count > 1 && get(count - 2) == pwdField) {
						delete(size() - 2);
						delete(size() - 2);
					}
					break;
				case 1:
					if (count > 1 && get(count - 2) != pwdField) {
						insert(size() - 1, idField);
						insert(size() - 1, pwdField);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
		}
		if (item == accountChoice && state == 6) {
			int count = size();
			switch (accountChoice.getSelectedIndex()) {
			case 0:
				// Deleting count-1 and then count-2 removes the password field and then the ID
				// field.
				if (count > 0 && get(count - 1) == pwdField) {
					delete(count - 1);
					delete(count - 2);
					return;
				}
				break;
			case 1:
				if (count > 0 && get(count - 1) != pwdField) {
					append(idField);
					append(pwdField);
				}
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Dispatches by command identity; what each command does depends on the current state.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (c == okCommand) {
			handleOkCommand();
		} else if (c == registerCommand) {
			handleRegisterCommand();
		} else if (c == websiteCommand) {
			openWebsite();
		} else if (c == backCommand) {
			handleBackCommand();
		} else if (c == clearCommand){
			statusItem.setText("");
			registerNewAccount();
		}
	}

	/**
	 * Acts on OK for the waiting states. States 2 and 10 end with success, 40 ends with failure,
	 * and the others move to the next screen or queue worker work.
	 */
	private void handleOkCommand() {
		statusItem.setText("");
		switch (state) {
		// Menu option order matches loginTexts: 0 is an existing ID (mode 13 account form), 1 is
		// the direct phone payment, and 2 is the card route with step 3.
		case 1:
			switch (loginChoice.getSelectedIndex()) {
			case 0:
				// 拉阔登录 , 使用一个界面输入id password
				mode = 13;
				showAccountForm();
				break;
			case 1:
				detailItem.setText("");
				startAutoLogin();
				break;
			case 2:
				returnState = state;
				step = 3;

				if (mobile != null && !"".equals(mobile)) {
					showPayInfoRequest();
				} else {
					showAuthRequest();
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			result = true;
			stopRunning();
			break;
		case 5:
			break;
		case 6:
			detailItem.setText("");
			liveKey = "";

			if (get(1) == accountChoice)
				switch (accountChoice.getSelectedIndex()) {
				case 0:
					registerNewAccount();
					break;
				case 1:
					submitLogin();
					break;
				default:
					break;
				}
			else
				submitLogin();

			break;
		case 10:
			result = true;
			finished = true;
			stopRunning();
			break;
		case 11:
			detailItem.setText("");
			submitLogin();
			break;

		case 20:
			switch (failChoice.getSelectedIndex()) {
			case 0:
				useProxy = !useProxy;
				startAutoLogin();
				break;
			case 1:
				detailItem.setText("");
				step = 2;
				showPayInfoRequest();
				break;
			case 2:
				returnState = state;
				step = 3;
				showPayInfoRequest();
				break;
			default:
				break;
			}
			break;

		case 23:
			showSmsSending();
			break;
		case 30:
			// The last choice is the phone payment added in pay-info case 3; earlier indexes pick
			// the matching card value from amounts.
			int index = payChoice.getSelectedIndex();
			if (index == payChoice.size() - 1) {
				// 手机直接支付
				detailItem.setText("");
				startAutoLogin();
			} else {
				// 选择了第index种 支付面额
				cardAmount = amounts[index];

				startCardPayment();
			}
			break;
		case 32:
			detailItem.setText("");
			mode = 31;
			switch (accountChoice.getSelectedIndex()) {
			case 0:
				registerNewAccount();
				break;
			case 1:
				submitLogin();
				break;
			default:
				break;
			}

			break;
		case 33:
			mode = 31;
			detailItem.setText("");

			submitLogin();
			break;
		case 40:
			result = false;
			stopRunning();
			break;
		//上传成就
		case 50: {
			mode = 51;
			switch(accountChoice.getSelectedIndex()){
			case 0:
				registerNewAccount();
				break;
			case 1:
				submitLogin();
				break;
			default:
				break;
			}
			break;
		}
		case 52: {
			mode = 51;
			submitLogin();
			break;
		}

		default:
			break;
		}

	}

	/**
	 * Back ends the flow with a false result from the menu, error, fail-choice and achievement
	 * screens. Elsewhere it returns to an earlier screen; from the account form the saved
	 * credentials are first reloaded into the fields.
	 */
	private void handleBackCommand() {

		switch (state) {
		case 1:
		case 3:
		case 20:
		case 50:
		case 52:
			result = false;
			stopRunning();
			break;
		case 6:{
			if (mode == 2) {
				result = false;
				this.stopRunning();
			} else {
				// 返回激活界面，需要更新 idField 和 pwdField
				String[] values = loadSavedAccount();
				idField.setString(values[0]);
				pwdField.setString(values[1]);
				showPayMenu();
			}
			break;
		}
		case 10:
			result = false;
			finished = true;
			stopRunning();
			break;
		case 22:
			showPayMenu();
			break;
		case 23:
			showError();
			break;
		case 30:
			if (returnState == 20) {
				showFailChoice();
			} else {
				showPayMenu();
			}
			break;
		case 32:
		case 33:{
			//注册或登录，用户选择取消后，返回到充值方式选择的表单项
			showPayChannels();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The register command abandons the flow with a false result in the listed states and does
	 * nothing elsewhere.
	 */
	private void handleRegisterCommand() {
		switch (state) {
		case 3:
		case 5:
		case 6:
		case 10:
		case 11:
			result = false;
			stopRunning();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 打开官方网站
	 */
	private void openWebsite() {
		// Opens the website with the game code, live key and credentials, asks the platform to
		// destroy the MIDlet, and ends the flow with a false result.
		String url = "http://www.portal.example/wap/home/userindex.do?gamecode="
				+ gameCode + "&livekey="
				+ liveKey + "";

		try {
			midlet.platformRequest(url + accountName + "" + password);
			midlet.notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
		}
		result = false;
		stopRunning();
	}

	/**
	 * The ID field holds at most 10 characters and the password 20; card number and card password
	 * hold 17 and 18.
	 */
	private void initComponents() {
		okCommand = new Command("", Command.OK, 1);
		backCommand = new Command("", Command.CANCEL, 1);
		registerCommand = new Command("", Command.CANCEL, 1);
		extraCommand = new Command("", Command.OK, 1);
		new Command("", Command.ITEM, 1);
		clearCommand = new Command("", Command.ITEM, 1);
		websiteCommand = new Command("官方网站充值", Command.ITEM, 1);
		
		statusItem = new StringItem("", "");
		
		detailItem = new StringItem("", "");
		idField = new TextField("", accountName, 10, TextField.ANY);
		pwdField = new TextField("", password, 20, TextField.ANY);

		new TextField("", "", 20, TextField.PHONENUMBER);
		cardNoField = new TextField("", "", 17, TextField.ANY);
		cardPwdField = new TextField("", "", 18, TextField.ANY);

		// Option order here is what handleOkCommand state 1 relies on: index 0 is an existing ID,
		// 1 the phone payment and 2 the card.
		String[] loginTexts = new String[] { "已有拉阔ID支付",
				"手机直接支付",
				"神州行充值卡"};
		loginChoice = new ChoiceGroup("", Choice.EXCLUSIVE, loginTexts, null);
		String[] failTexts = new String[] { "",
				"", "" };
		failChoice = new ChoiceGroup("支付失败，请选择其他方式支付:", Choice.EXCLUSIVE, failTexts,
				null);
		String[] payTexts = new String[] { "", 
				"" ,
				"",
				"", };
		payChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, payTexts, null);

		// Index 0 leads to registerNewAccount and index 1 to login in every handler that reads
		// this choice.
		String[] accountTexts = new String[] { "", "已有拉阔ID登录" };
		accountChoice = new ChoiceGroup("", Choice.EXCLUSIVE, accountTexts, null);

		setCommandListener(this);
		setItemStateListener( this );
	}

	private void clearForm() {
		// Deletes from the end so the remaining indexes stay valid.
		for (int count = size() - 1; count >= 0; --count) {
			this.delete(count);
		}
	}

	/**
	 * Clears the per-run result flags and messages and reloads the saved credentials into the
	 * fields. paidAmount and retryCount are left for the caller.
	 */
	private void resetState() {
		finished = false;
		result = false;
		activatedCount = 0;
		serviceName = "";
		detailItem.setText("");

		String[] values = loadSavedAccount();
		idField.setString(values[0]);
		pwdField.setString(values[1]);
			
	}
	
	/**
	 * Loads this activation's paid amount and last charge time from the static maps before
	 * starting the worker.
	 */
	private void startActivation(String title, String gameCode,
			String activityId, String accountType, int targetAmount) {
		resetState();
		running = true;

		this.activityId = activityId;
		this.accountType = accountType;
		this.gameCode = gameCode;
		paidAmount = getActivationCount(activityId);
		lastChargeTime = getActivationTime(activityId);
		this.targetAmount = targetAmount;
		this.title = title;

		startThread();
	}

	/**
	 * 获取已充值金额
	 * 
	 * @param key
	 * @return
	 */
	private static int getActivationCount(String key) {
		// Unknown activation ids count as 0 paid.
		Object value = activationCounts.get(key);
		if (value != null) {
			return ((Integer) (value)).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Unknown activation ids get the current time.
	 */
	private static long getActivationTime(String key) {
		Object value = activationTimes.get(key);
		if (value != null) {
			return ((Long) (value)).longValue();
		} else {
			return System.currentTimeMillis();
		}
	}

	/**
	 * True when the stored paid amount for the id is at least the requested amount, so 600 paid
	 * satisfies a request for 500.
	 */
	public static final boolean hasEnough(String gameitemCode, int amount) {
		int paid = getActivationCount(gameitemCode);
		if (paid >= amount) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns account, password, live key, uid, proxy flag as text, mobile and token in that
	 * order. A failed load is ignored and the current static values are returned.
	 */
	public static final String[] loadSavedAccount() {
		try {
			loadAccountData();
		} catch (Exception e) {
		}

		return new String[] { accountName, password, liveKey, uid,
				"" + useProxy, mobile, authToken };
	}

	/**
	 * Replaces the stored account, password and proxy flag and rewrites record 2.
	 */
	public static final void saveAccount(String account, String password,
			boolean useProxy) {
		accountName = account;
		LiveChargeForm.password = password;
		LiveChargeForm.useProxy = useProxy;
		saveAccountData();
	}

	/**
	 * A null store is ignored and close failures are only printed.
	 */
	private static void closeStore(RecordStore store) {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * data 为 null 时读取记录 , 否则写入记录
	 */
	private static byte[] accessRecord(int record, byte[] data, String storeName)
			throws Exception {
		// Opens the store without creating it, so a missing store throws to the caller. A null
		// `data` reads the whole record and returns it; otherwise the record is overwritten and
		// null is returned.
		byte[] recordData = null;
		RecordStore store = RecordStore.openRecordStore(storeName, false,
				RecordStore.AUTHMODE_ANY, false);
		if (data == null) {
			// 读取
			recordData = new byte[store.getRecordSize(record)];
			store.getRecord(record, recordData, 0);
		} else {
			// 写入
			store.setRecord(record, data, 0, data.length);
		}
		closeStore(store);
		return recordData;
	}

	/**
	 * Record 3 layout: int entry count, int smsCount, int successCount, then for each entry its
	 * UTF key, int length and raw bytes.
	 */
	private void saveActivationState() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int count = pendingActivations.size();
		Enumeration keys = pendingActivations.keys();
		String key = null;
		try {
			dos.writeInt(count);
			dos.writeInt(smsCount);
			dos.writeInt(successCount);
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				byte[] value = (byte[]) pendingActivations.get(key);
				dos.writeUTF(key);
				dos.writeInt(value.length);
				dos.write(value);
			}
			accessRecord(3, baos.toByteArray(), "wappay_gil_api");
			dos.close();
			baos.close();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Merges record 3 into pendingActivations and restores the SMS counters; any read failure is
	 * only printed and leaves what was read so far.
	 */
	private void loadActivationState() {

		try {

			byte[] recordData = accessRecord(3, null, "wappay_gil_api");
			ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
			DataInputStream dis = new DataInputStream(bais);

			int count = dis.readInt();
			smsCount = dis.readInt();
			successCount = dis.readInt();

			for (int i = 0; i < count; i++) {
				String key = dis.readUTF();
				int length = dis.readInt();
				byte[] data = new byte[length];
				dis.readFully(data);
				pendingActivations.put(key, data);

			}
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 读取当前流程对应的短信等激活信息 没有则返回false
	 * 
	 * @param key
	 * @return
	 */
	private boolean restoreActivation(String key) {
		// Reads the layout written by saveActivation: short code, content, unit price, activated
		// count, total count and price text. A missing key or unreadable data returns false.
		Object data = pendingActivations.get(key);
		if (data == null) {
			return false;
		}
		byte[] bytes = (byte[]) data;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			shortCode = dis.readUTF();
			smsContent = dis.readUTF();
			unitPrice = dis.readInt();
			activatedCount = dis.readInt();
			totalActivations = dis.readInt();
			priceText = dis.readUTF();
			dis.close();
			bais.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Serialises the current SMS parameters under the key and then rewrites all of record 3.
	 */
	private void saveActivation(String key) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(shortCode);
			dos.writeUTF(smsContent);
			dos.writeInt(unitPrice);
			dos.writeInt(activatedCount);
			dos.writeInt(totalActivations);
			dos.writeUTF(priceText);
			pendingActivations.put(key, baos.toByteArray());
			dos.close();
			baos.close();
			saveActivationState();
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Record 1 layout: int count, then for each activation a UTF key, int paid amount and long
	 * time. Keys without a stored time are written with the current time.
	 */
	private static void saveActivationCounts() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int count = activationCounts.size();
		Enumeration keys = activationCounts.keys();
		String key = null;
		try {
			dos.writeInt(count);

			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				int value = getActivationCount(key);
				long time = getActivationTime(key);
				dos.writeUTF(key);
				dos.writeInt(value);
				dos.writeLong(time);

			}
			accessRecord(1, baos.toByteArray(), "wappay_gil_api");
			dos.close();
			baos.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reads record 1 into both static maps; any failure propagates so the static initialiser can
	 * recreate the records.
	 */
	private static void loadActivationCounts() throws Exception {

		byte[] recordData = accessRecord(1, null, "wappay_gil_api");
		ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
		DataInputStream dis = new DataInputStream(bais);

		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			String key = dis.readUTF();
			int value = dis.readInt();
			long time = dis.readLong();
			activationCounts.put(key, new Integer(value));
			activationTimes.put(key, new Long(time));
		}
		dis.close();
		bais.close();
	}

	/**
	 * Updates only the paid amount; the stored time for the key is unchanged.
	 */
	public static final void saveActivationCount(String key, int count) {
		activationCounts.put(key, new Integer(count));
		saveActivationCounts();
	}

	/**
	 * Record 2 layout: UTF account, UTF password, two booleans, UTF mobile, int coin total and UTF
	 * token; loadAccountData reads it in the same order.
	 */
	private static void saveAccountData() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(accountName);
			dos.writeUTF(password);
			dos.writeBoolean(useProxy);
			dos.writeBoolean(useProxy);
			dos.writeUTF(mobile);
			dos.writeInt(totalCoins);
			dos.writeUTF(authToken);

			accessRecord(2, baos.toByteArray(), "wappay_gil_api");
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取服务端返回的付费信息
	 * 
	 * @param name
	 * @return
	 */
	private String getInfoValue(String name) {
		// Missing keys return "", which callers test for absence.
		Object value = responseValues.get(name);
		if (value == null) {
			return "";
		}
		return (String) value;
	}

	/**
	 * Reads record 2 and throws on a missing store or short record.
	 */
	private static void loadAccountData() throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(accessRecord(2, null, "wappay_gil_api"));
		DataInputStream dis = new DataInputStream(bais);
		accountName = dis.readUTF();
		password = dis.readUTF();
		useProxy = dis.readBoolean();
		dis.readBoolean();
		mobile = dis.readUTF();
		totalCoins = dis.readInt();
		authToken = dis.readUTF();
		dis.close();
		bais.close();
	}

	/**
	 * Same record 2 layout read from an already open store, skipping the coin total.
	 */
	private static void readAccount(RecordStore store) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(
				store.getRecord(2));
		DataInputStream dis = new DataInputStream(bais);
		accountName = dis.readUTF();
		password = dis.readUTF();
		useProxy = dis.readBoolean();
		dis.readBoolean();
		mobile = dis.readUTF();
		dis.readInt();
		authToken = dis.readUTF();
		dis.close();
		bais.close();
	}

	/**
	 * appCode defaults to "0" and appVersion to "1", and both are trimmed. partnerId is cut from
	 * the install-notify property, starting three characters past its marker and ending at the
	 * next '&'. A missing property or a missing '&' gives "untrust".
	 */
	public final static void readAppProperties(MIDlet midlet) {
		appCode = midlet.getAppProperty("");
		if (appCode == null) {
			appCode = "0";
		} else {
			appCode = appCode.trim();
		}
		partnerId = midlet.getAppProperty("MIDlet-Install-Notify");

		if (partnerId != null) {
			int beginIndex = -1;
			int endIndex = -1;
			if ((beginIndex = partnerId.indexOf("") + 3) >= 0) {
				if ((endIndex = partnerId.indexOf("&", beginIndex)) >= 0) {
					partnerId = partnerId.substring(beginIndex, endIndex);

				} else {
					partnerId = "untrust";
				}
			} else {
				partnerId = "untrust";
			}
		} else {
			partnerId = "untrust";
		}

		appVersion = midlet.getAppProperty("MIDlet-Version");
		if (appVersion == null) {
			appVersion = "1";
		} else {
			appVersion = appVersion.trim();
		}

	}

	/**
	 * 直接发送短信
	 * 
	 * @param gateway
	 * @param message
	 */
	public static final boolean sendSms(String gateway, String message) {
		// Null or blank gateway or message returns false without sending; any Throwable from the
		// SMS API also returns false.
		if (gateway == null || "".equals(gateway.trim())) {
			return false;
		}
		if (message == null || "".equals(message.trim())) {
			return false;
		}
		boolean success = false;
		try {
			SM sm = new SM(gateway, null, message);
			SMS.send(sm);
			success = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns true for any input.
	 */
	public static final boolean checkSmsPermission(String gateway,
			String message) {
		return true;
	}

	/**
	 * 检查激活项是否已充值完成 , 未完成则显示充值表单
	 */
	public static final boolean checkAndCharge(MIDlet midlet,
			Displayable previous, String title, String gameCode,
			String activationService, String activationType, int targetAmount,
			boolean reserved) {
		// 如果已经充值完成 则直接返回true
		if (hasEnough(activationService, targetAmount)) {
			// An activation that is already fully paid needs no screen.
			return true;
		}

		// Blocks the calling thread until the worker sets `finished`, so it must not run on the
		// thread that delivers commands, or OK and Back could never end the flow. For a partly
		// paid activation with saved SMS data, it resumes at the confirm screen with the title on
		// top; otherwise the pay menu opens.
		Display display = Display.getDisplay(midlet);

		if (instance == null) {
			instance = new LiveChargeForm(midlet);
		}
		readAppProperties(midlet);
		instance.startActivation(title, gameCode, activationService,
				activationType, targetAmount);

		// Partial progress such as 200 of 600 means earlier SMS were sent, so the saved parameters
		// are restored from record 3.
		if (instance.paidAmount > 0 && instance.paidAmount < instance.targetAmount) {
			// 恢复上次激活的信息
			instance.loadActivationState();
			if (instance.restoreActivation(activationService)) {
				instance.updateActivationText();
				instance.statusItem.setText(title
						+ "\n" + instance.statusItem.getText());
			} else {
				instance.showPayMenu();
			}

		} else {
			instance.showPayMenu();
		}

		display.setCurrent(instance);

		while (!instance.finished) {
			instance.sleep(500);
		}
		display.setCurrent(previous);
		return instance.result;
	}
	
	/**
	 * 下载加密数据
	 * @param midlet 全局的实例
	 * @param previous 调用的游戏的主界面
	 * @param gameCode 游戏代码
	 * @param downLoadKey 下载所必须的key
	 * @return 下载到的数据
	 */
	public static final byte[] downloadKeyData(MIDlet midlet,
			Displayable previous, String gameCode,
			String downLoadKey) {

		// Blocks until the worker stops and returns the payload after the four-byte code, or null
		// after a failure.
		Display display = Display.getDisplay(midlet);

		if (instance == null) {
			instance = new LiveChargeForm(midlet);
		}
		instance.resetState();
		instance.gameCode = gameCode;
		instance.downloadKey = downLoadKey;
		instance.showDownloading();
		instance.startThread();
		display.setCurrent(instance);

		while (!instance.finished) {
			instance.sleep(300);
		}
		display.setCurrent(previous);
		
		return instance.downloadedData;

	}
	
	/**
	 * 上传成就
	 * 
	 * @param midlet
	 * @param previous
	 * @param title
	 * @param gameCode
	 * @param score
	 * @param achieveMsg
	 */
	public static final boolean showAchieveForm(MIDlet midlet,
			Displayable previous, String title, String gameCode,
			String score,String achieveMsg) {
		// Starts the worker first; a saved account opens the register/login choice and no account
		// opens the login form. Blocks like checkAndCharge and returns true only after the success
		// screen is confirmed.
		Display display = Display.getDisplay(midlet);

		if (instance == null) {
			instance = new LiveChargeForm(midlet);
		}
		
		instance.resetState();
		readAppProperties(midlet);
		instance.title = title;
		instance.gameCode = gameCode;
		instance.score = score;
		instance.achieveMsg = achieveMsg;
		instance.startThread();
		//有拉阔ID
		if(accountName != null && !"".equals(accountName)){
			instance.showAchieveChoice();
		}else{
			instance.showAchieveLogin();
		}
		
		display.setCurrent(instance);
		
		while (!instance.finished) {
			instance.sleep(500);
		}
		
		display.setCurrent(previous);
		return instance.result;
	}
}
