/*
 * Holds application-wide constants: Bluetooth UUIDs, server addresses derived from one
 * configurable API host, preference keys, device command and reply strings, LED mode strings,
 * startup tips and small enums that pair numeric codes with display labels. Only static fields and
 * nested types are declared. HttpRequestApi builds its request URLs from APIHOST and declares
 * CHARSET on its POST requests.
 */
package application;

import android.Manifest;

import java.util.UUID;

public class MyProfile {
	/**
	 * Both UUIDs follow the Bluetooth base UUID form and differ only in the 16-bit short value,
	 * ffe1 here and ffe0 below.
	 */
	public static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	/**
	 * The host can be overridden with the JVM system property obdenor.apihost, otherwise the
	 * built-in default applies; every derived address below is computed once when the class loads,
	 * so the property must be set before MyProfile is first used.
	 */
	public static final String APIHOST = System.getProperty("obdenor.apihost", "https://www.vendor.example/server");
	public static final String LOGO_HREF = APIHOST + "/icon/photo/";
	public static final String UPDATE_HREF = APIHOST;
	/**
	 * The $ anchor removes /server only where it ends the host string, giving the site root; a
	 * host without that suffix is copied unchanged.
	 */
	public static final String HOST = APIHOST.replaceFirst("/server$", "");
	public static final String CHARSET = "UTF-8";
	public static final String START_TIME = "2010-01-01 00:00";
	public static final String[] APP_ACLS = {Manifest.permission.ACCESS_COARSE_LOCATION,
													Manifest.permission.ACCESS_FINE_LOCATION,
													Manifest.permission.RECEIVE_SMS,
													Manifest.permission.READ_SMS,
													Manifest.permission.READ_PHONE_STATE,
													Manifest.permission.VIBRATE,
													Manifest.permission.WAKE_LOCK,
													Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
													Manifest.permission.WRITE_EXTERNAL_STORAGE,
													Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};

    public static final String DEFAULT_DEVICE_NAME = "SMARTBAG";

	/**
	 * TIME_UNLOCK_LIST, ZIPPER_WARRING_TIME and SAFE_LEVEL appear in both arrays, and ID in the
	 * string list is the same preference key HttpRequestApi reads for its s parameter.
	 */
	public static final String[] RESET_INT_PARAMS = {"USE_SAFE", "SAFE_LEVEL", "ZIPPER_WARRING_TIME", "BATTERY_USE_UP", "UNSAFEAREA", "TIME_UNLOCK_LIST"};
	public static final String[] RESET_STRING_PARAMS = {"TIME_UNLOCK_LIST", "ZIPPER_WARRING_TIME", "ID", "BLUETOOTH_ADDRESS", "SAFE_LEVEL", "BLUETOOTH_NAME", "BIND_LIST", "SCENARIOLIST", "SHOW_NEW_ACCOUNT_TIP"};

	public static class VoiceProfile {
		public static final String VOICE = "VOICE";
		/**
		 * VOICE is a name string, while the three levels are the ints 1 to 3.
		 */
		public static final int VOICE_MUTE = 1;
		public static final int VOICE_SMALL = 2;
		public static final int VOICE_LARGE = 3;
	}

	public static class NotifyProfile {
		public static final String WECHAT = "W";
		public static final String SMS = "M";
		public static final String PHONE = "C";
	}
	
	public static class LockProfile {
		public static final String LAST_LOCK_STATUS = "LAST_LOCK_STATUS";
		public static final int SERVICE_LOCK = 1;
		public static final int MANUAL_LOCK = 2;
		public static final int REST_LOCK = 3;
	}
	
	public static class PackProfile {
		public static final String BLACK_PACK = "Z2156B";
		public static final String RIDING_PACK = "Z2BK";
		public static final String WORK_PACK = "Z1BCB";
		public static final String WHITE_PACK = "Z214W";
	}
	
	public static class TimeProfile {
		public static final String TIME_LOCK_LIST = "TIME_LOCK_LIST";
		public static final String TIME_UNLOCK_LIST = "TIME_UNLOCK_LIST";
		public static final String TIME_LOCK = "TIME_LOCK";
	}

    public static String[] STARTUP_TIP = {
            "请勿将手机放在包内，可能会自动上锁。",
            "手机遗忘在包内被锁住，可紧急开锁。",
            "手机不可用时，可联系紧急联系人进行开锁。",
            "请允许APP后台运行，否则无法执行安全动作。",
            "长按5秒背包上触摸按钮，可呼叫手机。",
            "紧急解锁开关位于机盒背面下方。"
    };

    public static final String SERVICE_SLEEP = "SERVICE_SLEEP";
    public static final String SERVICE_LAST_RUNTIME = "SERVICE_LAST_RUNTIME";
    public static final String DIS_BLUETOOTH = "DIS_BLUETOOTH";
    public static final String RUN_BACKGROUND_PERMISSION = "RUN_BACKGROUND_PERMISSION";

	public static class GeneralProfile {
		public static final String BLUETOOTH_LOST = "BLUETOOTH_LOST";
		public static final String SAFE_LEVEL = "SAFE_LEVEL";
		public static final String ZIPPER_WARRING_TIME = "ZIPPER_WARRING_TIME";
		public static final String BATTERY_USE_UP = "BATTERY_USE_UP";
		public static final String UNSAFE_AREA_WARRING = "UNSAFEAREA";
		public static final String DBCLICK_UNLOCK = "UNSAFEAREA";
		public static final String DEFAULT_ZIPPER_WARRING_TIME = "99";
		public static final String MUTE = "MUTE";
	}

	/**
	 * Command names carry no line terminator, unlike the reply strings in ResultProfile.
	 */
	public static class CMDProfile {
		public static final String QRY_VER = "QRY_VER";
		public static final String QRY_BAT2 = "QRY_BAT2";
		public static final String QRY_BAT = "QRY_BAT";
		public static final String QRY_CHARGE = "QRY_CHARGE";
		public static final String QRY_LED = "QRY_LED";
		public static final String QRY_LOCKREQ = "QRY_LOCKREQ";
		public static final String QRY_LOCKED = "QRY_LOCKED";
	}
	
	public static class ResultProfile {
		/**
		 * ESM and BSM end in \r\n while every other reply ends in \n alone, so comparisons against
		 * received text need the exact terminator.
		 */
		public static final String ESM = "ESM\r\n";
		public static final String BSM = "BSM\r\n";
		public static final String LED_ON = "INF_LED_ON\n";
		public static final String LED_OFF = "INF_LED_OFF\n";
		public static final String TRG_LED_ON = "TRG_LED_ON\n";
		public static final String TRG_LED_OFF = "TRG_LED_OFF\n";
		public static final String LOCKREQ_ON = "INF_LOCKREQ_ON\n";
		public static final String LOCKREQ_OFF = "INF_LOCKREQ_OFF\n";
		public static final String CHARGE_ON = "INF_CHARGE_ON\n";
		public static final String CHARGE_OFF = "INF_CHARGE_OFF\n";
		public static final String TRG_CHARGE_ON = "TRG_CHARGE_ON\n";
		public static final String TRG_CHARGE_OFF = "TRG_CHARGE_OFF\n";
		public static final String LOCK = "INF_LOCKED_ONOFF\n";
		public static final String UNLOCK = "INF_LOCKED_OFFON\n";
		public static final String INF_LOCKED_ONON = "INF_LOCKED_ONON\n";
		public static final String INF_LOCKED_OFFOFF = "INF_LOCKED_OFFOFF\n";
		public static final String CMD_BTNFUNC = "CMD_BTNFUNC\n";
		public static final String TIME = "CMD_TIME\n";
		public static final String DATE = "CMD_DATE\n";
		public static final String LOCKED = "CMD_LOCKED\n";
		public static final String UNLOCKED = "CMD_UNLOCKED\n";
	}
	
	public static class LedProfile {
		public static final String LONG = "_ON";
		public static final String FLASH = "_FLASH1";
		public static final String FLASH2 = "_FLASH2";
        public static final String FLASHOFF = "_FLASHOFF";
        public static final String URGENT = "_WARNING";
		public static final String HX = "_BREATH";
		public static final String OFF = "_OFF";
		public static final String LED_LEFT = "L";
        public static final String LED_RIGHT = "R";
        public static final String LED_STOP = "B";
		public static final String FIND_FLASH = "FIND_FLASH1";
		public static final int LED_TIME = 10000;
	}
	
	/**
	 * Ends with ? so query parameters can be appended directly to the bundled asset page address.
	 */
	public static final String HTMLURL = "file:///android_asset/index.html?";
	
	/**
	 * Numeric codes are not in declaration order (PUBLIC is 2, PRIVATE is 1), so stored codes must
	 * come from getValue rather than ordinal(); the setters change the single shared constant for
	 * the whole process.
	 */
	public enum WifiState {
		NONE(0, "无"),
		PUBLIC(2, "公共WiFi"),
		PRIVATE(1, "私有WiFi"),
		ONLY_WIFI(9, "仅用WiFi");

		private int value;
		private String desc;

		WifiState(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}
	}
	
	/**
	 * Each state pairs a code and label with a speed number; as in WifiState, the setters alter
	 * the one shared constant everywhere it is used.
	 */
	public enum MotionState {
		STATIC(0, "静止", 2),
		WALKING(1, "步行", 5),
		RIDING(2, "骑行", 20),
		BYBUS(3, "乘车", 30);

		private int value;
		private String desc;
		private int speed;

		MotionState(int value, String desc, int speed) {
			this.value = value;
			this.desc = desc;
			this.speed = speed;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public int getSpeed() {
			return speed;
		}

		public void setSpeed(int speed) {
			this.speed = speed;
		}
	}

	/**
	 * Each constant carries only a Chinese display label, returned by getValue, while the enum
	 * name serves as the identifier.
	 */
	public enum TagType {
		HOME("家"),
		OFFICE("办公室"),
		SCHOOL("学校"),
		DORM("宿舍"),
		SUBWAY("地铁"),
		OTHER("其它");

		private String value;

		TagType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
