/*
 * Runs a blocking payment, top-up, resource-download and achievement-upload flow on an LCDUI Form
 * whose current screen is the int field state. Key presses reach onOk, onBack and onCancel, which
 * switch screens through the show* methods. A background thread in run polls state every 300 ms
 * and performs the network step that belongs to the active state; each handler then calls another
 * show* method, which sets the next state. The static entry points runPayment, fetchDownload and
 * runAchievement build a form, display it, and poll finished until the worker exits, then return
 * succeeded or downloadData. Paid amounts per carrier, the saved account with its network flags,
 * and cached SMS details persist as records 1, 2 and 3 of one RecordStore.
 */
package eldato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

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

import talvetec.HttpRequest;
import talvetec.HttpResponse;
import passport.PassportApi;
import shenzhoufu.ShenzhouCard;
import singleclient.SingleClient;
import wapcharge.WapCharge;

public final class WapPayForm extends Form implements CommandListener, Runnable, ItemStateListener {
    /**
     * Kept for openOfficialSite, which asks the platform to open a page and then ends the
     * application.
     */
    private MIDlet midlet;
    /**
     * These four are static, so every form instance shares them and saveAccount/loadAccount
     * persist them together in record 2; useProxy and useAltNetwork are flipped at run time when
     * requests fail.
     */
    private static String accountId = "";
    private static String password = "";
    private static boolean useProxy = true;
    private static boolean useAltNetwork = false;
    /**
     * Caller-supplied text shown on the welcome and achievement screens.
     */
    private String infoText = "";
    private String gameCode = "";
    private String regChannel = "";
    private String cpCode = "";
    private String clientVersion = "";
    /**
     * Session key taken from field 2 of a successful login reply and sent as parameter k; it is
     * emptied when a login fails and before a login started from the account page.
     */
    private static String liveKey = "";
    /**
     * Carrier code sent as op, and also the key under which balances and smsCache store this
     * carrier's paid amount and SMS details.
     */
    private String operator = "1";
    private String operatorDetail = "0";

    /**
     * Stays null unless downloadResource receives a body whose first four bytes are zero;
     * fetchDownload returns it.
     */
    private byte[] downloadData;
    /**
     * Taken from field 3 of the login reply and sent as uid when uploading an achievement.
     */
    private static String lotusUid = "";
    private String resourceKey = "";

    /**
     * The next four fields are filled by queryChargeInfo when the server answers 1 (top-up needed)
     * and are consumed by doTopUps.
     */
    private String chargeKey = "";
    private String serverAccountId = "";
    private int topUpCount = 0;
    private String serviceName = "";

    /**
     * Payment SMS target, body and per-message fee, loaded from the server or the per-carrier
     * cache; the fee is shown divided by 100, so 200 appears as 2 yuan per message.
     */
    private String smsCode = "";
    private String smsText = "";
    private int smsFee = 0;

    /**
     * Values sent by uploadAchievement; set only by runAchievement.
     */
    private String score;
    private String achieveMsg;

    /**
     * 按运营商缓存的付费短信资料.
     */
    private Hashtable smsCache = new Hashtable();

    /**
     * finished is set when run leaves its loop and is what the static entry points wait for;
     * succeeded is the result they return.
     */
    private boolean finished = false;
    private boolean succeeded = false;

    /**
     * Screen states. The worker acts only on LOGIN_SUCCESS, LOGIN_INFO_SHOWN, CHARGE_CHECKED,
     * NEED_RECHARGE, DEDUCT_READY, CARD_CHARGE, SMS, SMS_PROMPT, DOWNLOADING and ACHIEVE_UPLOAD;
     * in every other state it just sleeps until a key press changes the screen.
     */
    private static final int WELCOME = 1;
    private static final int SUCCESS = 2;
    private static final int FAIL = 3;
    private static final int USER_LOGIN = 5;
    private static final int ACCOUNT_LOGIN = 6;
    private static final int LOGIN_SUCCESS = 7;
    private static final int GAME_NETERR = 10;
    private static final int BAD_LOGIN = 11;
    private static final int LOGIN_INFO_SHOWN = 12;
    private static final int CHARGE_CHECKED = 13;
    private static final int NEED_RECHARGE = 14;
    private static final int DEDUCT_READY = 16;
    private static final int RETRY_CHARGE = 20;
    private static final int SMS = 21;
    private static final int SMS_PROMPT = 22;
    private static final int SMS_CONFIRM = 23;
    private static final int BIG_TOP_UP = 30;
    private static final int CARD_CHARGE = 31;
    private static final int BIG_TOP_UP_CONFIRM = 32;
    private static final int BIG_TOP_UP_MANUAL = 33;
    private static final int WAP_NOTICE = 40;
    private static final int DOWNLOADING = 41;
    private static final int ACHIEVE_CHOICE = 50;
    private static final int ACHIEVE_INPUT = 52;
    private static final int ACHIEVE_UPLOAD = 51;

    /**
     * Screen before the current one: onOk records it before entering BIG_TOP_UP so Back can return
     * there, and showRetryCharge records it so handleChargeCheck can tell that a card charge
     * preceded the balance check.
     */
    private int prevState = -1;
    private int state = -1;
    /**
     * Step to take once login succeeds in the LOGIN_SUCCESS handler: CARD_CHARGE, ACHIEVE_UPLOAD,
     * or a balance check for any other value.
     */
    private int nextState = -1;
    /**
     * Loop flag for run; clearing it lets the loop end after the current handler and pause.
     */
    public boolean running = true;
    /**
     * Shared by doTopUps (one silent re-check after a fully failed top-up round) and
     * downloadResource (one retry on the other network after a connection error).
     */
    private int retryCount = 0;

    /**
     * Amount already paid for this carrier, read from balances in configure; totalAmount is the
     * price asked for, in the same units as smsFee.
     */
    private int paidAmount = 0;
    private int totalAmount;

    /**
     * 按运营商记录的已付费金额.
     */
    private static Hashtable balances = new Hashtable();

    // 首次运行时创建记录存储: 1-已付费金额, 2-帐号, 3-短信资料
    static {
        // A failure in either load is taken as a first run: the store is created with three
        // one-byte placeholders, which in a new store get record ids 1, 2 and 3, and then the
        // current empty balances and default account settings are written over records 1 and 2 so
        // later loads can parse them.
        String storeName = "wappay_gil_api";
        boolean needInit = false;
        RecordStore store = null;
        try {
            loadBalances();
            loadAccount();
        } catch (Exception e) {
            System.out.println("need init rms");
            needInit = true;
        }
        if (needInit) {
            try {
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(new byte[1], 0, 1);
                store.addRecord(new byte[1], 0, 1);
                store.addRecord(new byte[1], 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // accessRecord opens the store by itself, so this handle is closed before the saves
            // below.
            closeStore(store);
            saveBalances();
            saveAccount();
        }
    }

    /**
     * messageItem carries the main text of each screen; logItem accumulates progress lines through
     * appendLog.
     */
    private StringItem messageItem = null;
    private StringItem logItem = null;

    private Command okCommand = null;
    private Command backCommand = null;
    private Command cancelCommand = null;
    private Command retryCommand = null;
    private Command officialSiteCommand = null;
    private Command quickRegCommand = null;

    private TextField accountField = null;
    private TextField passwordField = null;
    private TextField cardNumberField = null;
    private TextField cardPasswordField = null;

    private ChoiceGroup payMethodGroup = null;
    private ChoiceGroup loginChoiceGroup = null;
    private ChoiceGroup retryChoiceGroup = null;
    private ChoiceGroup bigTopUpGroup = null;

    private int cardAmount = 0;

    /**
     * Only builds the commands, items and listeners; callers must still pick a screen and start
     * the worker.
     */
    public WapPayForm(MIDlet midlet) {
        super("");
        this.midlet = midlet;
        buildComponents();
    }

    /**
     * Each call starts a new thread running this form's run loop.
     */
    private void startWorker() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Only clears the flag; the worker notices it at the next loop test, sets finished, and so
     * releases the waiting entry point.
     */
    private void stopWorker() {
        running = false;
    }

    /**
     * When a saved account ID exists, option 2 (pay with an existing ID) is preselected.
     */
    private void showMain() {
        state = WELCOME;
        clearItems();
        clearCommands();
        messageItem.setText(infoText);
        append(messageItem);
        append(payMethodGroup);
        // Every show* method follows the same order: set state first, then clear items and
        // commands, then append the new ones, so the worker and the key handlers always see the
        // state that matches the screen.
        if (accountId != null && !"".equals(accountId)) {
            payMethodGroup.setSelectedIndex(2, true);
        }
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void showWapNotice() {
        state = WAP_NOTICE;
        clearItems();
        clearCommands();
        append(messageItem);
        addCommand(okCommand);
    }

    private void showPayFailed() {
        state = FAIL;
        clearItems();
        clearCommands();
        messageItem.setText("付费失败。");
        append(messageItem);
        append(logItem);
        addCommand(backCommand);
    }

    private void showPaySuccess() {
        state = SUCCESS;
        clearItems();
        clearCommands();
        append(messageItem);
        append(logItem);
        addCommand(okCommand);
    }

    private void showBadLogin() {
        state = BAD_LOGIN;
        clearItems();
        clearCommands();
        messageItem.setText("你的乐游ID/密码有误！请重新输入");
        append(messageItem);
        append(accountField);
        append(passwordField);
        addCommand(okCommand);
        addCommand(quickRegCommand);
    }

    /**
     * LOGIN_SUCCESS has no commands; the worker logs in with the text-field values and chooses the
     * next screen from nextState.
     */
    private void showStatus() {
        state = LOGIN_SUCCESS;
        clearItems();
        clearCommands();
        append(logItem);
    }

    private void showLoginPage() {
        state = ACCOUNT_LOGIN;
        clearItems();
        clearCommands();
        messageItem.setText("登录乐游社区");
        append(messageItem);
        append(accountField);
        append(passwordField);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    /**
     * LOGIN_INFO_SHOWN makes the worker quick-register a new account before logging in.
     */
    private void showInfoLine() {
        state = LOGIN_INFO_SHOWN;
        clearItems();
        clearCommands();
        append(logItem);
    }

    /**
     * prevState takes the caller's state here, so after a card charge it holds CARD_CHARGE and
     * handleChargeCheck refuses a further top-up round.
     */
    private void showRetryCharge() {
        prevState = state;
        state = CHARGE_CHECKED;
        clearItems();
        clearCommands();
        append(logItem);
    }

    private void showNeedRecharge() {
        state = NEED_RECHARGE;
        clearItems();
        clearCommands();
        append(logItem);
    }

    private void showDeductReady() {
        state = DEDUCT_READY;
        clearItems();
        clearCommands();
        append(logItem);
    }

    /**
     * Shows which message is being sent: with paidAmount 400 and smsFee 200, 2 are already paid,
     * so the text says the 3rd; the worker then calls sendSms.
     */
    private void showSmsSending() {
        state = SMS;
        clearItems();
        clearCommands();
        int sentCount = paidAmount / smsFee;
        messageItem.setText("你正在发送" + (sentCount + 1) + "条短信，资费" + (smsFee / 100) + "元/条");
        append(messageItem);
    }

    private void showRetryChoices() {
        state = RETRY_CHARGE;
        clearItems();
        clearCommands();
        append(retryChoiceGroup);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    /**
     * Entering SMS_PROMPT makes the worker fetch SMS details through prepareSms.
     */
    private void showSmsPrompt() {
        state = SMS_PROMPT;
        clearItems();
        clearCommands();
        logItem.setText("");
        append(logItem);
    }

    private void showSmsConfirm() {
        state = SMS_CONFIRM;
        clearItems();
        clearCommands();
        append(messageItem);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void showChargeOptions() {
        state = BIG_TOP_UP;
        clearItems();
        clearCommands();
        append(bigTopUpGroup);
        messageItem.setText("说明：" + "\n拉币用于乐游游戏社区所有游戏消费，1元等值100拉币" + "请使用全国通用的中国移动神州行充值卡来进行充值，不可使用地方卡。" + "\n友情提示:\n充值卡内的金额将一次全额扣除，请务必选择与您的充值卡面额相同的消费金额。如果您选择的消费金额小于充值卡的实际面额，我们无法给您退还差额部分！");
        append(messageItem);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    /**
     * Card fields plus a register-or-login choice; itemStateChanged inserts or removes the account
     * fields just before the trailing hint string.
     */
    private void showLoginChoice() {
        state = BIG_TOP_UP_CONFIRM;
        showAccountInputBase();
        append(loginChoiceGroup);
        append("乐游ID用于记录消费后剩余拉币");
    }

    private void showAccountInput() {
        state = BIG_TOP_UP_MANUAL;
        showAccountInputBase();
        append(accountField);
        append(passwordField);
        append("乐游ID用于记录消费后剩余拉币");
    }

    /**
     * Builds the card-number screen shared by showLoginChoice and showAccountInput but sets no
     * state, so both set state before calling it.
     */
    private void showAccountInputBase() {
        clearItems();
        clearCommands();
        messageItem.setText("你正在充值的是" + cardAmount + "面额，请输入对应卡号密码.");
        append(messageItem);
        append(cardNumberField);
        append(cardPasswordField);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    /**
     * The coin figure is cardAmount times 100, so a 50 card shows 5000; the worker then runs
     * submitCard.
     */
    private void showCardInput() {
        state = CARD_CHARGE;
        clearItems();
        clearCommands();
        messageItem.setText("正在为乐游ID" + accountId + "充值" + (cardAmount * 100) + "拉币\n" + "预计需要1到2两分钟, 请耐心等候\n" + "更多精彩游戏请访问www.paygate.example\n" + "大额充值更优惠。\n" + "手机直接支付更方便");
        append(messageItem);
        append(logItem);
    }

    private void showDownloading() {
        state = DOWNLOADING;
        clearItems();
        clearCommands();
        messageItem.setText("下载中，请稍候...");
        append(messageItem);
    }

    private void showAchieveChoice() {
        state = ACHIEVE_CHOICE;
        clearItems();
        clearCommands();
        messageItem.setText(infoText);
        append(messageItem);
        append(loginChoiceGroup);
        append("乐游ID用于记录您的成就");
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void showAchieveInput() {
        state = ACHIEVE_INPUT;
        clearItems();
        clearCommands();
        messageItem.setText(infoText);
        append(messageItem);
        append(accountField);
        append(passwordField);
        append("乐游ID用于记录您的成就");
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void showUploading() {
        state = ACHIEVE_UPLOAD;
        clearItems();
        clearCommands();
        messageItem.setText("正在上传您的成就...");
        append(messageItem);
    }

    /**
     * Reloads the saved account; a non-empty ID goes straight to login (LOGIN_SUCCESS), otherwise
     * to quick registration (LOGIN_INFO_SHOWN). Either way the following login leads to a balance
     * check.
     */
    private void routeByAccount() {
        nextState = CHARGE_CHECKED;
        try {
            loadAccount();
        } catch (Exception e) {
        }
        if (accountId != null && !"".equals(accountId)) {
            showStatus();
        } else {
            showInfoLine();
        }
    }

    /**
     * Sets up a card charge; with a saved ID the account and password fields are shown directly,
     * otherwise the register-or-login choice.
     */
    private void routeByCard() {
        nextState = CARD_CHARGE;
        try {
            loadAccount();
        } catch (Exception e) {
        }
        if (accountId != null && !"".equals(accountId)) {
            showAccountInput();
        } else {
            showLoginChoice();
        }
    }

    private void clearCommands() {
        removeCommand(okCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(retryCommand);
        removeCommand(officialSiteCommand);
        removeCommand(quickRegCommand);
        removeCommand(officialSiteCommand);
    }

    /**
     * Each pass dispatches on state; a handler moves the flow on by calling a show* method, so the
     * next pass runs the new state's step. A handler that returns without changing state, such as
     * a download retry, is simply run again after the pause. Any exception ends the loop but still
     * sets finished, so the waiting caller is released with succeeded unchanged.
     */
    public final void run() {
        try {
            while (running) {
                switch (state) {
                    case LOGIN_SUCCESS:
                        // login returns a negative code on failure, which leads back to the
                        // credential screen with OK and quick-register commands.
                        if (login() < 0) {
                            showBadLogin();
                        } else if (nextState == CARD_CHARGE) {
                            showCardInput();
                        } else if (nextState == ACHIEVE_UPLOAD) {
                            showUploading();
                        } else {
                            showRetryCharge();
                        }
                        break;
                    case LOGIN_INFO_SHOWN:
                        registerAccount();
                        break;
                    case CHARGE_CHECKED:
                        handleChargeCheck();
                        break;
                    case NEED_RECHARGE:
                        doTopUps();
                        break;
                    case DEDUCT_READY:
                        deductCoins();
                        break;
                    case CARD_CHARGE:
                        submitCard();
                        break;
                    case SMS:
                        sendSms();
                        break;
                    case SMS_PROMPT:
                        prepareSms();
                        break;
                    case DOWNLOADING:
                        downloadResource();
                        break;
                    case ACHIEVE_UPLOAD:
                        uploadAchievement();
                        break;
                }

                pause(300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finished = true;
        System.out.println("pay thread over");
    }


    private void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints the line and puts it at the top of logItem with a "--" prefix, so the newest entry
     * appears first.
     */
    private void appendLog(String log) {
        System.out.println(log);
        log = "--" + log + "\n" + logItem.getText();
        logItem.setText(log);
    }

    private void showActivation() {
        messageItem.setText("[wap.paygate.example激活]");
        showPaySuccess();
    }

    /**
     * Credentials come from the text fields and are written to the static fields before the
     * request. Field 2 of the reply is the live key, and without it the login counts as failed
     * (-1). The account is saved only after a full success.
     */
    private int login() {
        int errorCode;

        accountId = accountField.getString();
        password = passwordField.getString();
        String apiReturn = buildLoginRequest(accountId, password, gameCode, cpCode, null, useAltNetwork);
        if ((errorCode = PassportApi.parseErrorCode(apiReturn)) < 0) {
            liveKey = "";
            return errorCode;
        }

        String resultLiveKey = PassportApi.getField(apiReturn, 2);
        if (resultLiveKey == null) {
            liveKey = "";
            return -1;
        }
        liveKey = resultLiveKey;
        lotusUid = PassportApi.getField(apiReturn, 3);
        saveAccount();
        return errorCode;
    }

    /**
     * Missing arguments give a synthetic "-1,..." reply, so parseErrorCode reports failure without
     * any network call. The endpoint goes in the same table as the parameters under the key
     * "api.url".
     */
    final String buildLoginRequest(String accountId, String password, String gameCode, String cpCode, String userAgent, boolean useAltNetwork) {
        // check arguments
        if (accountId == null || password == null || gameCode == null || gameCode.equals("") || cpCode == null) {
            return "-1,缺少必要信息，请检查。";
        }

        if (userAgent == null) {
            userAgent = "";
        }
        Hashtable header = new Hashtable<String, String>();
        header.put("api.url", "http://live.paygate.example:8081/gs/login.do");
        header.put("u", accountId);
        header.put("p", password);
        header.put("c", gameCode);
        header.put("cp", cpCode);
        header.put("ua", userAgent);

        return PassportApi.requestApi(header, useAltNetwork);
    }

    /**
     * At most two attempts are made, and useAltNetwork is flipped after each failure; two failures
     * therefore leave it at its starting value. On success the new credentials are already in the
     * text fields, and showStatus makes the worker log in with them.
     */
    private void registerAccount() {
        boolean registered = false;
        for (int i = 0; i < 2; i++) {
            registered = quickRegister();
            if (registered) {
                break;
            } else {
                useAltNetwork = !useAltNetwork;
            }
        }
        if (registered) {
            appendLog("注册成功.\n乐游ID：" + accountId + "\n密码：" + password);
            showStatus();
        } else {
            appendLog("注册乐游ID失败");
            showPayFailed();
        }
    }

    /**
     * 查询消费信息.
     *
     * @return <li>1 -- 拉币不足,需要充值.
     *         <li>2 -- 拉币足够,可以扣费.
     *         <li>其他 -- 服务器返回的其他结果,负数为网络或解析错误.
     */
    private int queryChargeInfo() {
        // Body layout read below: int result, one UTF string that is skipped, then for 1 the
        // charge key, server account ID, top-up count, service name and balance, and for 2 the
        // server account ID and balance. Local failures return -3 (request threw), -4 (no
        // response), -5 (non-200 or no body) or -6 (body too short or malformed).
        int retCode = 0;

        StringBuffer data = new StringBuffer();
        data.append("k=" + liveKey);
        data.append("&c=" + gameCode);
        data.append("&cp=" + cpCode);
        data.append("&v=" + clientVersion);
        data.append("&op=" + operator);
        data.append("&opd=" + operatorDetail);
        Hashtable header = new Hashtable();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest req = new HttpRequest("http://live.paygate.example:8081/gs/chargecheck.do", "POST", data.toString().getBytes(), header);
        HttpResponse rsp;

        byte[] bodyContent = null;
        try {
            appendLog("正在获取付费信息...");
            rsp = HttpRequest.execute(req, useAltNetwork, "");
        } catch (Exception e) {
            appendLog("获取付费信息失败: " + -3 + " 网络连接失败" + e);
            retCode = -3;
            return retCode;
        }
        if (rsp == null) {
            appendLog("获取付费信息失败: " + -4 + " 返回空信息");
            retCode = -4;
            return retCode;
        }

        if (rsp.getStatusCode() == 200 && rsp.getBody() != null) {
            bodyContent = rsp.getBody();
            ByteArrayInputStream bais = new ByteArrayInputStream(bodyContent);
            DataInputStream dis = new DataInputStream(bais);
            int result;
            try {
                result = dis.readInt();
                dis.readUTF();
                if (result == 1) {
                    //余额不足,需要充值.
                    chargeKey = dis.readUTF();
                    serverAccountId = dis.readUTF();
                    topUpCount = dis.readInt();
                    serviceName = dis.readUTF();
                    int balance = dis.readInt();
                    appendLog("你的帐号剩余拉币: " + balance);
                    appendLog("拉币不足扣费,需要进行充值");
                    retCode = 1;
                } else if (result == 2) {
                    //余额足够,可以扣费.
                    serverAccountId = dis.readUTF();
                    int balance = dis.readInt();
                    appendLog("你的帐号剩余拉币: " + balance);
                    appendLog("拉币足够支付本次扣费。");
                    retCode = 2;
                } else {
                    appendLog("返回值非预期:" + result);
                    retCode = result;
                }
                dis.close();
                dis = null;
                bais.close();
                bais = null;
                bodyContent = null;
            } catch (IOException e) {
                appendLog("获取付费信息失败: " + -6 + " 数据解析错误：" + e);
                retCode = -6;
            }
        } else {
            retCode = -5;
            appendLog("获取付费信息失败: " + retCode + " 异常响应");
            appendLog("responseCode==" + rsp.getStatusCode());
        }
        return retCode;
    }

    /**
     * One extra query is made when the first result is neither 1 nor 2. If top-up is still needed
     * right after a card charge (prevState CARD_CHARGE), the flow fails with a support notice
     * instead of starting a top-up round.
     */
    private void handleChargeCheck() {
        int chargeCheckResult = queryChargeInfo();
        if (chargeCheckResult != 1 && chargeCheckResult != 2) {
            chargeCheckResult = queryChargeInfo();
        }
        switch (chargeCheckResult) {
            case 1:
                if (prevState == CARD_CHARGE) {
                    logItem.setText("拉币不足，充值异常。请记录你的乐游ID和密码，拨打客服热线020-00000000");
                    showPayFailed();
                } else {
                    showNeedRecharge();
                }
                break;
            case 2:
                showDeductReady();
                break;
            default:
                showPayFailed();
                break;
        }
    }

    /**
     * 进行拉币充值。
     */
    private void doTopUps() {
        // Makes topUpCount charge calls of 200 coins each. A code of -100 or lower flips useProxy
        // for the next call. With every call successful the flow moves on to deduction. If only
        // some succeed, the balance is checked again, which recomputes the count. If none succeed,
        // the first such round re-checks and the second offers the retry choices and resets
        // retryCount. A topUpCount of 0 gives successCount 0 and takes the all-failed branch.
        int successCount = 0;
        String result = null;
        int errorCode;
        appendLog("将使用wap服务\"" + serviceName + "\"进行拉币充值, 2元/次");
        appendLog("需要进行" + topUpCount + "次充值");
        for (int i = 1; i <= topUpCount; i++) {
            appendLog("正在为你的乐游ID" + accountId + "充值200拉币.代理设置：" + useProxy);
            result = WapCharge.charge(gameCode, clientVersion, liveKey, useProxy, chargeKey, cpCode, -1);

            errorCode = PassportApi.parseErrorCode(result);
            if (errorCode >= 0) {
                // 充值成功
                appendLog("你的乐游ID" + accountId + "剩余拉币为：" + PassportApi.getField(result, 2));
                successCount++;
            } else {
                if (errorCode <= -100) {
                    useProxy = !useProxy;
                }
                appendLog(errorCode + "充值失败");
            }
        }
        if (successCount >= topUpCount && successCount > 0) {
            showDeductReady();
            // Persists the useProxy value that finally worked, together with the account.
            saveAccount();
        } else {
            // 只成功了部分.
            if (successCount > 0) {
                showRetryCharge();
            } else {
                // 全部失败
                if (retryCount < 1) {
                    showRetryCharge();
                    retryCount++;
                } else {
                    retryCount = 0;
                    showRetryChoices();
                }
            }
        }
    }

    /**
     * 扣除拉币
     */
    private void deductCoins() {
        // Asks the server to spend the coins for this purchase using the server account ID from
        // the last check; the first int of the reply is negative on refusal.
        StringBuffer data = new StringBuffer();
        data.append("k=" + liveKey);
        data.append("&c=" + gameCode);
        data.append("&cp=" + cpCode);
        data.append("&v=" + clientVersion);
        data.append("&op=" + operator);
        data.append("&opd=" + operatorDetail);
        data.append("&lid=" + serverAccountId);
        Hashtable header = new Hashtable();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest req = new HttpRequest("http://live.paygate.example:8081/gs/chargeuse.do", "POST", data.toString().getBytes(), header);
        HttpResponse rsp = new HttpResponse();

        byte[] bodyContent = null;
        try {
            appendLog("正在扣除拉币...");
            rsp = HttpRequest.execute(req, useAltNetwork, "");
        } catch (Exception e) {
            appendLog("连接错误");
            showPayFailed();
            return;
        }
        if (rsp == null) {
            appendLog("返回内容为空");
            showPayFailed();
            return;
        }

        if (rsp.getStatusCode() == 200 && rsp.getBody() != null) {
            bodyContent = rsp.getBody();
            ByteArrayInputStream bais = new ByteArrayInputStream(rsp.getBody());
            DataInputStream dis = new DataInputStream(bais);
            int result;
            try {
                result = dis.readInt();
                // showPayFailed writes its own text, so the specific message is set after it to
                // replace that text.
                if (result < 0) {
                    appendLog("扣除拉币出现异常");
                    showPayFailed();
                    messageItem.setText("扣除拉币失败，请记录你的乐游ID和密码，拨打客服热线020-00000000");
                } else {
                    // Recording totalAmount as this carrier's paid amount lets a later runPayment
                    // with the same or lower price return true through hasBalance without any
                    // network call.
                    putBalance(operator, totalAmount);
                    saveAccount();
                    messageItem.setText("付费成功\n大额充值，充多送多\n更多游戏：游戏主菜单-->乐游游戏社区");
                    showPaySuccess();
                }
            } catch (Exception e) {
                appendLog("返回值错误");
                messageItem.setText("扣除拉币失败，请记录你的乐游ID和密码，拨打客服热线020-00000000");
                showPayFailed();
            }
        } else {
            appendLog("异常响应");
            messageItem.setText("扣除拉币失败，请记录你的乐游ID和密码，拨打客服热线020-00000000");
            showPayFailed();
        }
    }

    /**
     * ShenzhouCard.submit returns an array whose element 0 is a numeric code and element 2 the
     * order ID. The four listed codes send the user back to the card screen with a notice on top;
     * any other negative code fails. A malformed reply fails through the catch at the end.
     */
    private void submitCard() {
        try {
            String orderReturn[] = null;
            String orderId;
            appendLog("正在提交订单");
            orderReturn = ShenzhouCard.submit(liveKey, gameCode, clientVersion, cpCode, cardAmount + "", cardNumberField.getString(), cardPasswordField.getString(), null);
            int errorCode = Integer.parseInt(orderReturn[0]);

            // 卡号或密码错误
            if (errorCode == -425
                    || errorCode == -417
                    || errorCode == -422
                    || errorCode == -415) {
                showAccountInput();
                this.insert(0, new StringItem("", "卡号 / 密码错误"));
                return;
            } else if (errorCode < 0) {
                logItem.setText("错误号: " + errorCode + "\n神州行充值出现异常情况。"
                        + "请记录你的乐游ID和密码，拨打客服热线020-00000000");
                showPayFailed();
                return;
            } else {
                appendLog("订单正在处理");
                orderId = orderReturn[2];
            }

            // 订单处理中时继续轮询
            int queryOrder;
            // Polls once per second while the query code is 2, -423 or -419, and ends only when
            // another code arrives or an exception is thrown. Code 0 leads to showRetryCharge, so
            // the balance is checked next with prevState set to CARD_CHARGE.
            do {
                pause(1000);

                orderReturn = ShenzhouCard.query(orderId, null);
                queryOrder = Integer.parseInt(orderReturn[0]);
                System.out.println(orderReturn[0] + "  " + orderReturn[1]);
                if (queryOrder == 0) {
                    //充值成功
                    appendLog("订单已成功处理");
                    showRetryCharge();
                    return;
                }
            } while (queryOrder == 2
                    || queryOrder == -423
                    || queryOrder == -419);

            switch (queryOrder) {
                case -425:
                case -417:
                case -422:
                case -415:
                    //返回充值界面
                    showAccountInput();
                    this.insert(0, new StringItem("", "卡号 / 密码错误"));
                    break;
                default:
                    logItem.setText("错误号: " + queryOrder + "\n神州行充值出现异常情况。"
                            + "请记录你的乐游ID和密码，拨打客服热线020-00000000");
                    showPayFailed();
                    break;
            }
        } catch (Exception e) {
            appendLog("非预期错误");
            showPayFailed();
        }
        return;

    }

    /**
     * Any negative query result is retried once; a second failure ends the flow.
     */
    private void prepareSms() {
        int returnCode = querySmsInfo();
        if (returnCode < 0) {
            returnCode = querySmsInfo();
            if (returnCode < 0) {
                showPayFailed();
                return;
            }
        }
        showSmsCount();
    }

    /**
     * Integer division drops remainders. With totalAmount 600, paidAmount 200 and smsFee 200, 1
     * message is shown as sent and 2 as still needed; with totalAmount 500 and nothing paid, 2 are
     * needed.
     */
    private void showSmsCount() {
        int sentSmsCount = paidAmount / smsFee;
        int unpaidSmsCount = (totalAmount - paidAmount) / smsFee;
        if (paidAmount > 0 && paidAmount < totalAmount) {//已付费

            messageItem.setText("已发送" + sentSmsCount + "条短信，你还需要发送"
                    + unpaidSmsCount + "条短信，资费" + smsFee
                    / 100 + "元/条" + "\n按确定继续。");

        } else {
            messageItem.setText("你需要发送" + unpaidSmsCount + "条短信，资费" + smsFee
                    / 100 + "元/条" + "\n按确定继续。");
        }
        showSmsConfirm();
    }

    /**
     * 发送付费短信。
     */
    private void sendSms() {
        // A failed send returns to the confirm screen, where OK tries again and Back ends the
        // payment as failed.
        SmsSender sender = new SmsSender(smsText, smsCode);
        boolean messageSendSuc = sender.send();

        if (messageSendSuc) {
            // The new total is persisted at once through putBalance, so messages already paid
            // count toward a later run even if this one is abandoned.
            paidAmount += smsFee;
            putBalance(operator, (paidAmount));

            int sentSmsCount = paidAmount / smsFee;
            int unpaidSmsCount = (totalAmount - paidAmount) / smsFee;

            if (paidAmount < totalAmount) {
                //新付费未结束。
                //缓存短信信息,再次进入直接继续
                saveSmsInfo(operator);
                messageItem.setText("短信发送成功" + sentSmsCount + "条，还欠"
                        + unpaidSmsCount + "条，资费" + smsFee / 100
                        + "元/条" + "\n\n按确定继续。");
                showSmsConfirm();
            } else {
                messageItem.setText("扣费成功，已扣费" + (paidAmount / 100) + "元。");
                showPaySuccess();
            }
        } else {
            messageItem.setText("发送错误\n\n" + " 是否重试？");
            showSmsConfirm();
        }
    }

    /**
     * Returns the server's result code (0 means the SMS target, text and fee were read), or -3,
     * -4, -5 or -6 for local failures as in queryChargeInfo.
     */
    private int querySmsInfo() {
        StringBuffer data = new StringBuffer();
        data.append("k=" + liveKey);
        data.append("&c=" + gameCode);
        data.append("&cp=" + cpCode);
        data.append("&op=" + operator);
        data.append("&opd=" + operatorDetail);
        Hashtable header = new Hashtable();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest req = new HttpRequest("http://live.paygate.example:8081/gs/getsmsinfo.do", "POST", data.toString().getBytes(), header);
        HttpResponse rsp;

        byte[] bodyContent = null;
        try {
            appendLog("正在获取付费短信资料...");
            rsp = HttpRequest.execute(req, useAltNetwork, "");
        } catch (Exception e) {
            appendLog("获取短信资料失败: " + "网络连接失败");
            return -3;
        }
        if (rsp == null) {
            appendLog("获取短信资料失败: " + "返回空");
            showPayFailed();
            return -4;
        }

        if (rsp.getStatusCode() == 200 && rsp.getBody() != null) {
            bodyContent = rsp.getBody();
            ByteArrayInputStream bais = new ByteArrayInputStream(bodyContent);
            DataInputStream dis = new DataInputStream(bais);
            int result;
            try {
                result = dis.readInt();
                if (result == 0) {
                    appendLog("成功获取付费短信资料.");
                    smsCode = dis.readUTF();
                    smsText = dis.readUTF();
                    smsFee = dis.readInt();
                } else {
                    appendLog("获取错误");
                }
                dis.close();
                dis = null;
                bais.close();
                bais = null;
                bodyContent = null;
                return result;
            } catch (IOException e) {
                appendLog("获取付费短信资料失败: " + "数据解析错误：" + e);
                return -6;
            }
        } else {
            appendLog("获取付费短信资料失败: " + "异常响应");
            appendLog("responseCode==" + rsp.getStatusCode());
            return -5;
        }
    }

    /**
     * Without a game code or resource key the form fails at once. A request that throws is retried
     * once on the other network by returning with state unchanged, so the worker calls this method
     * again. A body counts as valid when its first four bytes are zero, and the rest becomes
     * downloadData; a 10-byte body gives 6 bytes.
     */
    private void downloadResource() {

        if (gameCode == null || gameCode.equals("") || resourceKey == null || resourceKey.equals("")) {
            showPayFailed();
            messageItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
            return;
        }

        Hashtable header = new Hashtable();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        String url = "http://live.paygate.example:8081/gs/down.do";
        String params = "c=" + gameCode + "&r=" + resourceKey;
        HttpRequest req = new HttpRequest(url, "POST", params.getBytes(), header);
        HttpResponse rsp = new HttpResponse();
        try {
            rsp = HttpRequest.execute(req, useAltNetwork, "");
        } catch (Exception e) {
            if (retryCount < 1) {
                retryCount++;
                useAltNetwork = !useAltNetwork;
            } else {
                showPayFailed();
                messageItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
            }
            return;
        }
        byte[] response = rsp.getBody();
        // 前4个字节为0表示下载成功,其后为资源数据
        if (response == null) {
            showPayFailed();
            messageItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
            downloadData = null;
        } else if (response.length < 4 || (response[0] | response[1] | response[2] | response[3]) != 0) {
            showPayFailed();
            messageItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
            downloadData = null;
        } else {
            downloadData = new byte[response.length - 4];
            System.arraycopy(response, 4, downloadData, 0, downloadData.length);
            // On success the screen is left as it is and the worker simply stops; on failure the
            // FAIL screen waits for Back, which stops it.
            stopWorker();
        }

    }

    /**
     * Posts the score and message with the account uid, then takes as the code the text after the
     * first ':"' in the reply, up to the next quote; {"code":"1"} yields "1". Codes "1" and "-56"
     * count as uploaded; anything else, including a reply without "code", fails.
     */
    private void uploadAchievement() {
        StringBuffer data = new StringBuffer();
        String cmd = "update";
        data.append("cmd=" + cmd);
        data.append("&c=" + gameCode);
        data.append("&cp=" + cpCode);
        data.append("&event=" + "1");
        data.append("&score=" + score);
        data.append("&msg=" + achieveMsg);
        data.append("&uid=" + lotusUid);
        System.out.println(data.toString());
        Hashtable header = new Hashtable();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        try {
            HttpRequest req = new HttpRequest("http://203.0.113.10:8081/passport/achieve.do", "POST", data.toString().getBytes("UTF-8"), header);
            HttpResponse rsp = new HttpResponse();
            rsp = HttpRequest.execute(req, useAltNetwork, "");
            String retContent = new String(rsp.getBody(), "UTF-8");
            System.out.println(retContent);
            int code_index = retContent.indexOf("code");
            String code = "";
            if (code_index > 0) {
                int start = retContent.indexOf(":\"") + 2;
                int end = retContent.indexOf("\"", start);
                code = retContent.substring(start, end);
            } else {
                showPayFailed();
                messageItem.setText("您的成就上传失败!");
            }
            if ("1".equals(code) || "-56".equals(code)) {
                showPaySuccess();
                messageItem.setText("您的成就已上传!");
            } else {
                showPayFailed();
                messageItem.setText("您的成就上传失败!");
            }
        } catch (Exception ex) {
            showPayFailed();
            messageItem.setText("您的成就上传失败!");
            ex.printStackTrace();
        }
        return;
    }

    /**
     * The mobile number is always empty here. Fields 2 and 3 of the reply become the new ID and
     * password and are copied into the text fields, which the following login reads.
     */
    private boolean quickRegister() {
        String mobile = "";
        appendLog("正在为您快速注册乐游ID.");

        String result = buildRegisterRequest(mobile, gameCode, regChannel, cpCode, useAltNetwork);
        int errorCode;
        if ((errorCode = PassportApi.parseErrorCode(result)) < 0) {
            appendLog("快速注册出现错误: " + errorCode);
            return false;
        }
        accountId = PassportApi.getField(result, 2);
        password = PassportApi.getField(result, 3);
        accountField.setString(accountId);
        passwordField.setString(password);
        return true;
    }

    /**
     * Nulls become empty strings, and a null cpCode becomes "0"; the endpoint is built from
     * SingleClient.baseUrl.
     */
    final String buildRegisterRequest(String mobile, String gameCode, String regChannel, String cpCode, boolean useAltNetwork) {
        if (mobile == null) {
            mobile = "";
        }
        if (cpCode == null) {
            cpCode = "0";
        }
        if (regChannel == null) {
            regChannel = "";
        }

        Hashtable header = new Hashtable<String, String>();
        header.put("api.url", SingleClient.baseUrl + "reg.do");
        header.put("m", mobile);
        header.put("c", gameCode);
        header.put("rop", regChannel);
        header.put("cp", cpCode);

        return PassportApi.requestApi(header, useAltNetwork);
    }

    /**
     * Only the login choice on the two choice screens is handled. The hint string is always the
     * last item, so the account and password fields are kept just before it. Choice 1 on [message,
     * choice, hint] inserts at index 2 twice, giving [message, choice, account, password, hint];
     * choice 0 deletes the two items before the hint when the password field sits there. These
     * checks keep repeated selections from adding the fields twice.
     */
    public final void itemStateChanged(Item item) {
        if (item == loginChoiceGroup && (state == BIG_TOP_UP_CONFIRM || state == ACHIEVE_CHOICE)) {
            try {
                int size = this.size();
                switch (loginChoiceGroup.getSelectedIndex()) {
                    case 0:
                        System.out.println("delete input");
                        if (size > 1 && this.get(size - 2) == passwordField) {
                            delete(size() - 2);
                            delete(size() - 2);
                        }
                        break;
                    case 1:// 展开输入帐号密码的输入框
                        System.out.println("add input");
                        if (size > 1 && this.get(size - 2) != passwordField) {
                            insert(size() - 1, accountField);
                            insert(size() - 1, passwordField);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only dispatches; what each command does depends on state in the handlers below.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            onOk();
        } else if (c == cancelCommand) {
            onCancel();
        } else if (c == officialSiteCommand) {
            openOfficialSite();
        } else if (c == backCommand) {
            onBack();
        } else if (c == quickRegCommand) {
            showInfoLine();
        }
    }

    /**
     * The menu indices here must match the option order built in buildComponents.
     */
    private void onOk() {
        switch (state) {
            case WELCOME:
                switch (payMethodGroup.getSelectedIndex()) {
                    case 0://直接支付。
                        logItem.setText("");
                        routeByAccount();
                        break;
                    case 1:
                        // Recording WELCOME lets Back on the charge options return to the main
                        // menu.
                        prevState = state;
                        showChargeOptions();
                        break;
                    case 2:
                        nextState = CHARGE_CHECKED;
                        showLoginPage();
                        break;
                    case 3:
                        messageItem.setText("请使用电脑访问http://www.paygate.example/pay购买拉币，之后选择\"使用帐号已有拉币支付\"方式进行支付");
                        showWapNotice();
                        break;
                }
                break;
            case WAP_NOTICE:
                succeeded = false;
                stopWorker();
                break;
            case SUCCESS:
                succeeded = true;
                stopWorker();
                break;
            case ACHIEVE_CHOICE:
                nextState = ACHIEVE_UPLOAD;
                switch (loginChoiceGroup.getSelectedIndex()) {
                    case 0:
                        showInfoLine();
                        break;
                    case 1:
                        showStatus();
                        break;
                }
                break;
            // OK after a failed login tries again with the edited fields.
            case BAD_LOGIN:
                logItem.setText("");
                showStatus();
                break;
            case GAME_NETERR:
                succeeded = true;
                finished = true;
                stopWorker();
                break;
            case RETRY_CHARGE:
                switch (retryChoiceGroup.getSelectedIndex()) {
                    case 0:
                        // Flips the proxy setting before starting again from the account routing.
                        useProxy = !useProxy;
                        routeByAccount();
                        break;
                    case 1:
                        logItem.setText("");
                        showSmsPrompt();
                        break;
                    case 2:
                        prevState = state;
                        showChargeOptions();
                        break;
                }
                break;
            case SMS_CONFIRM:
                showSmsSending();
                break;
            case BIG_TOP_UP:
                switch (bigTopUpGroup.getSelectedIndex()) {
                    // Options 0 and 1 set the card value to 50 or 100 before routing to the card
                    // flow; option 2 switches to the direct payment route.
                    case 0:
                        cardAmount = 50;
                        routeByCard();
                        break;
                    case 1:
                        cardAmount = 100;
                        routeByCard();
                        break;
                    case 2:
                        logItem.setText("");
                        routeByAccount();
                        break;
                }
                break;
            case BIG_TOP_UP_CONFIRM:
                logItem.setText("");
                nextState = CARD_CHARGE;
                switch (loginChoiceGroup.getSelectedIndex()) {
                    case 0:
                        showInfoLine();
                        break;
                    case 1:
                        showStatus();
                        break;
                }
                break;
            case BIG_TOP_UP_MANUAL:
                nextState = CARD_CHARGE;
                logItem.setText("");
                showStatus();
                break;
            case ACCOUNT_LOGIN:
                logItem.setText("");
                // Clearing the key ensures no earlier session survives a fresh login.
                liveKey = "";
                showStatus();
                break;
            case ACHIEVE_INPUT:
                nextState = ACHIEVE_UPLOAD;
                showStatus();
                break;
        }
    }

    /**
     * Back either returns to an earlier screen or ends the flow with succeeded false.
     */
    private void onBack() {
        switch (state) {
            case ACCOUNT_LOGIN:
                showMain();
                break;
            case WELCOME:
            case ACHIEVE_CHOICE:
                succeeded = false;
                stopWorker();
                break;
            case GAME_NETERR:
                finished = true;
                succeeded = false;
                stopWorker();
                break;
            case FAIL:
                succeeded = false;
                stopWorker();
                break;
            case SMS_CONFIRM:
                showPayFailed();
                break;
            case BIG_TOP_UP:
                // prevState was set when the options were opened, so Back returns to whichever
                // screen led here.
                if (prevState == RETRY_CHARGE) {
                    showRetryChoices();
                } else if (prevState == WELCOME) {
                    showMain();
                }
                break;
            case SMS_PROMPT:
                showMain();
                break;
            case RETRY_CHARGE:
                succeeded = false;
                stopWorker();
                break;
            case BIG_TOP_UP_MANUAL:
            case BIG_TOP_UP_CONFIRM:
                showChargeOptions();
                break;
            case ACHIEVE_INPUT:
                succeeded = false;
                stopWorker();
                break;
        }
    }

    /**
     * Ends the flow unsuccessfully from the listed states; other states ignore the command.
     */
    private void onCancel() {
        switch (state) {
            case FAIL:
            case USER_LOGIN:
            case ACCOUNT_LOGIN:
                succeeded = false;
                stopWorker();
                break;
            case GAME_NETERR:
                succeeded = false;
                stopWorker();
                break;
        }
    }

    /**
     * Passes the game code, live key and saved credentials as query parameters, asks the
     * application to exit, and stops the worker with a failed result.
     */
    private void openOfficialSite() {
        try {
            midlet.platformRequest("http://www.paygate.example/wap/home/userindex.do" + "?gamecode=" + gameCode
                    + "&livekey=" + liveKey
                    + "&u=" + accountId
                    + "&p=" + password);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        succeeded = false;
        stopWorker();
    }

    /**
     * Text-field limits are 10 and 20 characters for ID and password and 17 and 18 for card number
     * and card password; the two text fields start from the static saved credentials.
     */
    private void buildComponents() {
        okCommand = new Command("确定", Command.OK, 1);
        backCommand = new Command("返回", Command.CANCEL, 1);
        cancelCommand = new Command("取消", Command.CANCEL, 1);
        retryCommand = new Command("重试", Command.OK, 1);

        new Command("登录页面", Command.ITEM, 1);
        quickRegCommand = new Command("快速注册", Command.ITEM, 1);
        officialSiteCommand = new Command("官方网站充值", Command.ITEM, 1);

        messageItem = new StringItem("", "");
        logItem = new StringItem("", "");

        accountField = new TextField("乐游ID", WapPayForm.accountId, 10, TextField.ANY);
        passwordField = new TextField("密码", WapPayForm.password, 20, TextField.ANY);
        new TextField("电话号码", "", 20, TextField.PHONENUMBER);

        cardNumberField = new TextField("卡号", "", 17, TextField.ANY);
        cardPasswordField = new TextField("卡密码", "", 18, TextField.ANY);

        String[] methodText = new String[]{"手机直接支付", "大额充值(送拉币)", "已有乐游ID支付", "中国大陆境外"};
        payMethodGroup = new ChoiceGroup("支付方式", Choice.EXCLUSIVE, methodText, null);

        String[] retryChoiceTexts = new String[]{"重试", "短信支付", "大额充值(送拉币)"};
        retryChoiceGroup = new ChoiceGroup("支付失败，请选择其他方式支付:", Choice.EXCLUSIVE, retryChoiceTexts, null);

        String[] bigTopUpChoiceTexts = new String[]{"充50元给5300拉币", "充100给10800拉币", "手机直接支付"};
        bigTopUpGroup = new ChoiceGroup("大额充值", Choice.EXCLUSIVE, bigTopUpChoiceTexts, null);

        String[] loginChoiceTexts = new String[]{"快速注册乐游ID", "已有乐游ID登录"};
        loginChoiceGroup = new ChoiceGroup("", Choice.EXCLUSIVE, loginChoiceTexts, null);

        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    /**
     * Deletes item 0 until delete throws on an empty form, which ends the loop.
     */
    private void clearItems() {
        try {
            while (true) {
                delete(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 设置支付参数并启动工作线程。
     */
    private void configure(String infoText, String gameCode, String carrier, String carrierDetail, int price) {
        // Starts the worker before any screen is chosen; since state is still -1, it only sleeps
        // until the caller shows the first screen.
        running = true;
        operator = carrier;
        operatorDetail = carrierDetail;
        this.gameCode = gameCode;

        paidAmount = getBalance(operator);
        totalAmount = price;

        this.infoText = infoText;

        startWorker();

        System.out.println(operator + "," + operatorDetail + "," + paidAmount);

    }

    /**
     * An unknown carrier counts as 0 paid.
     */
    private static int getBalance(String carrier) {
        Object value = balances.get(carrier);
        if (value != null) {
            return ((Integer) value).intValue();
        }

        return 0;
    }

    /**
     * 查询某运营商的已付费金额是否足够。
     */
    public static final boolean hasBalance(String operator, int deductPrice) {
        // Checks only the locally recorded amount; nothing is sent over the network.
        if (getBalance(operator) >= deductPrice) {
            return true;
        }
        return false;
    }

    /**
     * 获取已保存的帐号和密码
     */
    public static final String[] getAccount() {
        // If loading fails, the current in-memory values are returned instead.
        try {
            loadAccount();
        } catch (Exception e) {
        }
        return new String[]{accountId, password};
    }

    private static void closeStore(RecordStore recordStore) {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null record means read record id into a new array, otherwise overwrite it; writes return
     * null. The store is opened without creating it, so before the first run this throws, which
     * the static initializer treats as a first run.
     */
    private static byte[] accessRecord(int id, byte[] record, String recordName) throws Exception {
        byte[] ret = null;
        RecordStore stor = RecordStore.openRecordStore(recordName, false);
        if (record == null) {
            ret = new byte[stor.getRecordSize(id)];
            stor.getRecord(id, ret, 0);
        } else {
            stor.setRecord(id, record, 0, record.length);
        }
        closeStore(stor);
        return ret;
    }

    /**
     * Record 3 layout: int entry count, then for each entry a UTF carrier key, an int length and
     * that many bytes of SMS details.
     */
    private void saveSmsCache() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int size = smsCache.size();
        Enumeration en = smsCache.keys();
        try {
            dos.writeInt(size);
            while (en.hasMoreElements()) {
                String op = (String) en.nextElement();
                byte[] info = (byte[]) smsCache.get(op);
                dos.writeUTF(op);
                dos.writeInt(info.length);
                dos.write(info);
            }
            String storeName = "wappay_gil_api";
            accessRecord(3, baos.toByteArray(), storeName);
            dos.close();
            baos.close();
            baos = null;
            dos = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges record 3 into smsCache. A one-byte placeholder record cannot supply the leading int,
     * so the exception is printed and the cache is left as it was.
     */
    private void loadSmsCache() {
        try {
            String storeName = "wappay_gil_api";
            byte data[] = accessRecord(3, null, storeName);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                String op = dis.readUTF();
                int len = dis.readInt();
                byte[] info = new byte[len];
                dis.readFully(info);
                smsCache.put(op, info);
            }
            dis.close();
            bais.close();
            dis = null;
            bais = null;
            data = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when this carrier has nothing cached or its bytes cannot be decoded; on true,
     * smsCode, smsText and smsFee are replaced.
     */
    private boolean loadSmsInfo(String category) {
        Object cached = smsCache.get(category);
        if (cached == null) {
            return false;
        }

        byte[] info = (byte[]) cached;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(info);
            DataInputStream dis = new DataInputStream(bais);
            smsCode = dis.readUTF();
            smsText = dis.readUTF();
            smsFee = dis.readInt();
            dis.close();
            bais.close();
            info = null;
            bais = null;
            dis = null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Entry layout is UTF code, UTF text, int fee, the order loadSmsInfo reads; the whole cache is
     * then rewritten to record 3.
     */
    private void saveSmsInfo(String category) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeUTF(smsCode);
            dos.writeUTF(smsText);
            dos.writeInt(smsFee);
            smsCache.put(category, baos.toByteArray());
            dos.close();
            dos = null;
            baos.close();
            baos = null;

            saveSmsCache();
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 layout: int count, then a UTF carrier and an int amount for each entry.
     */
    private static void saveBalances() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int size = balances.size();
        Enumeration en = balances.keys();
        try {
            dos.writeInt(size);
            while (en.hasMoreElements()) {
                String op = (String) en.nextElement();
                int amount = ((Integer) balances.get(op)).intValue();
                dos.writeUTF(op);
                dos.writeInt(amount);
            }
            String storeName = "wappay_gil_api";
            accessRecord(1, baos.toByteArray(), storeName);
            dos.close();
            baos.close();
            baos = null;
            dos = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws on a missing store or bad data so the static initializer can detect a first run;
     * entries are merged into the existing table.
     */
    private static void loadBalances() throws Exception {
        String storeName = "wappay_gil_api";
        byte data[] = accessRecord(1, null, storeName);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
            String op = dis.readUTF();
            int amount = dis.readInt();
            balances.put(op, new Integer(amount));
        }
        dis.close();
        bais.close();
        dis = null;
        bais = null;
        data = null;
    }

    /**
     * 保存某运营商的已付费金额.
     *
     * @param category
     * @param balance
     */
    public static final void putBalance(String category, int balance) {
        // Replaces the stored amount rather than adding to it, then rewrites the whole table.
        balances.put(category, new Integer(balance));
        saveBalances();
    }

    /**
     * 保存帐号、密码及网络设置。
     */
    private static void saveAccount() {
        // Record 2 layout is UTF ID, UTF password, then the alternate-network and proxy flags, the
        // order loadAccount reads.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(accountId);
            dos.writeUTF(password);
            dos.writeBoolean(useAltNetwork);
            dos.writeBoolean(useProxy);
            String storeName = "wappay_gil_api";
            accessRecord(2, baos.toByteArray(), storeName);
            dos.close();
            baos.close();
            baos = null;
            dos = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws instead of falling back, which callers either ignore or treat as a first run.
     */
    private static void loadAccount() throws Exception {
        String storeName = "wappay_gil_api";
        byte data[] = accessRecord(2, null, storeName);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        accountId = dis.readUTF();
        password = dis.readUTF();
        useAltNetwork = dis.readBoolean();
        useProxy = dis.readBoolean();
        dis.close();
        bais.close();
        dis = null;
        bais = null;
        data = null;
    }

    /**
     * 读取应用属性中的CP代码和版本号。
     *
     * @param midlet
     */
    private void readAppProperties(MIDlet midlet) {
        // Missing properties default to "0" for the CP code and "1" for the version; present
        // values are trimmed.
        cpCode = midlet.getAppProperty("CP");
        if (cpCode == null) {
            cpCode = "0";
        } else {
            cpCode = cpCode.trim();
        }
        clientVersion = midlet.getAppProperty("MIDlet-Version");
        if (clientVersion == null) {
            clientVersion = "1";
        } else {
            clientVersion = clientVersion.trim();
        }
    }

    /**
     * 运行支付流程.已付费金额足够时直接返回 true.
     *
     * @param parent   支付结束后返回的页面
     * @param infoText 支付说明
     * @param gameCode 游戏标识
     * @param carrier  运营商
     * @param price    付费金额
     * @return 是否付费成功
     * @see #hasBalance(String, int)
     * @see #putBalance(String, int)
     */
    public static final boolean runPayment(MIDlet midlet, Displayable parent, String infoText, String gameCode, String carrier, String carrierDetail, int price) {

        // Blocks the calling thread, polling finished every 500 ms until the worker ends, then
        // restores parent.
        if (hasBalance(carrier, price)) {
            return true;
        }

        Display display = Display.getDisplay(midlet);
        WapPayForm canvas = new WapPayForm(midlet);
        canvas.readAppProperties(midlet);
        canvas.configure(infoText, gameCode, carrier, carrierDetail, price);

        // A partly paid price resumes: with price 600 and 200 already paid for this carrier,
        // cached SMS details jump straight to the confirm screen with infoText prefixed; without a
        // cache the main menu is shown.
        if (canvas.paidAmount > 0 && canvas.paidAmount < canvas.totalAmount) {
            //已付费且未付费完。
            canvas.loadSmsCache();

            if (canvas.loadSmsInfo(carrier)) {
                canvas.showSmsCount();
                canvas.messageItem.setText(infoText + "\n" + canvas.messageItem.getText());
            } else {
                canvas.showMain();
            }
        } else {
            canvas.showMain();
        }

        display.setCurrent(canvas);

        while (!canvas.finished) {
            canvas.pause(500);
        }
        display.setCurrent(parent);
        return canvas.succeeded;
    }

    /**
     * Skips readAppProperties and starts directly in the download state; returns null on any
     * failure.
     */
    public static final byte[] fetchDownload(MIDlet midlet, Displayable parent, String gameCode, String resourceKey) {
        Display display = Display.getDisplay(midlet);
        WapPayForm canvas = new WapPayForm(midlet);
        canvas.gameCode = gameCode;
        canvas.resourceKey = resourceKey;
        canvas.showDownloading();
        canvas.startWorker();
        display.setCurrent(canvas);
        while (!canvas.finished) {
            canvas.pause(300);
        }
        display.setCurrent(parent);
        return canvas.downloadData;
    }

    /**
     * 上传游戏成就.
     *
     * @param midlet
     * @param parent
     * @param infoText
     * @param gameCode
     * @param score
     * @param achieveMsg
     * @return 是否上传成功
     */
    public static final boolean runAchievement(MIDlet midlet, Displayable parent, String infoText, String gameCode, String score, String achieveMsg) {
        // The branch below follows the code exactly: an empty-string ID shows the
        // register-or-login choice, and any other value, including null, shows the ID and password
        // fields.
        Display display = Display.getDisplay(midlet);
        WapPayForm canvas = new WapPayForm(midlet);
        canvas.readAppProperties(midlet);
        //填充信息
        canvas.infoText = infoText;
        canvas.gameCode = gameCode;
        canvas.score = score;
        canvas.achieveMsg = achieveMsg;
        canvas.startWorker();

        if (accountId != null && "".equals(accountId)) {
            canvas.showAchieveChoice();
        } else {
            canvas.showAchieveInput();
        }
        display.setCurrent(canvas);

        while (!canvas.finished) {
            canvas.pause(500);
        }
        display.setCurrent(parent);
        return canvas.succeeded;
    }

}
