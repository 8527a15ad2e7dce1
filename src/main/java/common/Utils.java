/*
 * Static helpers shared by the app: loose type coercion (Object to boolean, int or double), MD5
 * hex digests, fastjson conversion between JSON text and plain HashMap/ArrayList trees,
 * case-insensitive map lookups and path tests, date-time strings, and two Android display helpers.
 * No method keeps state between calls; the date methods build a new SimpleDateFormat from the
 * public pattern constants each time. toJSONString with hasData true wraps its output under a
 * "data" key, and fromJSon with hasData true reads the value under that key, so text written by
 * one can be read back by the other.
 */
package common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Used by now(); DATE_FORMAT below is used by today() and isDate, whose length check relies on
     * its 10 characters.
     */
    public static final String DATETIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy/MM/dd";
    public static final String EMPTY_SESSION = "000000000000000000"; // 空sessionCode
    public static final String LOGIN_ERROR = "请登录";
    /**
     * 24-hour hours and minutes, used by nowTime().
     */
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * 敏感手机号用****代替
     *
     * @param phone
     * @return
     */
    public static String dealPhone(String phone) {
        // Masks the middle four digits of each run of 11 digits, e.g. "13812345678" becomes
        // "138****5678"; a 12-digit run keeps its last digit after the masked part, and a null
        // phone throws NullPointerException.
        return phone.replaceAll("(\\d{3})(\\d{4})(\\d{4})", "$1****$3");
    }

    /**
     * 获得布尔值
     * @param value
     * @return
     */
    public static boolean castToBoolean(Object value){
        // Null counts as false; types not tested below, such as Long or Float, also fall through
        // to false.
        if(value == null){
            return false;
        }
        if(value instanceof Boolean)
            return ((Boolean)value).booleanValue();
        if (value instanceof String) {
            // Trimmed and case-insensitive, so " TRUE " and "1" give true while "yes" or "2" give
            // false.
            return "true".equalsIgnoreCase(value.toString().trim()) || "1".equalsIgnoreCase(value.toString().trim());
        }
        if(value instanceof Integer)
            return ((Integer)value).intValue() == 1;
        if(value instanceof Double)
            return ((Double)value).doubleValue() == 1.0;
        // intValue truncates, so a BigDecimal of 1.5 becomes 1 and counts as true.
        if(value instanceof BigDecimal)
            return ((BigDecimal)value).intValue() == 1;
        return false;
    }

    /**
     * 字节数组转十六进制字符串
     * @param hash
     * @return
     */
    private static String toHex(byte[] hash) {
        // Each byte becomes two lowercase hex digits, high nibble first; masking with 0x0f after
        // the shift drops sign-extension bits, so byte -1 gives "ff" instead of a negative index.
        char[] DIGITS = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            sb.append(DIGITS[(hash[i] >> 4) & 0x0f]);
            sb.append(DIGITS[hash[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Returns 32 lowercase hex characters of the UTF-8 bytes; any failure, including a null
     * password, is rethrown as RuntimeException.
     */
    public static String MD5(String password) {
        try {
            java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(password.getBytes("utf-8"));
            return toHex(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * MD5加密
     *
     * @param plainText 明文
     * @return 密文
     */
    public final static synchronized String encodeMD5(String plainText) {
        // Computes the same digest as MD5() but returns null if the algorithm or UTF-8 is
        // unavailable; a null plainText still throws NullPointerException because only those two
        // exceptions are caught.
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(plainText.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // toHexString drops leading zeros, so byte 0x0a yields "a" and gets a "0" prefix to
            // keep two digits per byte.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }

        return md5StrBuff.toString();
    }


    /**
     * 字符 转 整型
     *
     * @param value
     * @return
     */
    public static int castToInt(Object value) {
        // Null maps to 0.
        if (value == null) {
            return 0;
        }
        // Double and BigDecimal truncate toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValue();
        }
        if (value instanceof String) {
            String strVal = (String) value;
            // Only trimmed integer text parses; "2.5" or "" throw NumberFormatException, unlike
            // castToDouble, which maps "" to 0.
            return Integer.parseInt(strVal.trim());
        }
        if (value instanceof Long) {
            Long longValue = (Long) value;
            // Keeps the low 32 bits, so 4294967297L becomes 1.
            return longValue.intValue();
        }
        // Remaining values are cast to Integer and unboxed; Integer works, while Float or Boolean
        // throw ClassCastException.
        return (int) value;
    }

    /**
     * double 相加
     *
     * @param d1
     * @param d2
     * @return
     */
    public static double doubleAdd(double d1, double d2) {
        // Double.toString gives the shortest decimal that round-trips, so 0.1 and 0.2 add as exact
        // decimals and return 0.3 rather than 0.30000000000000004.
        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(Double.toString(d2));
        return b1.add(b2).doubleValue();
    }

    /**
     * 字符 转 浮点型
     *
     * @param value
     * @return
     */
    public static double castToDouble(Object value) {
        // Null maps to 0.
        if (value == null) {
            return 0;
        }
        if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        }
        if (value instanceof String) {
            // Only the exact empty string maps to 0; " " or "abc" throw NumberFormatException from
            // parseDouble.
            if ("".equals(value)) {
                return 0;
            }
            return Double.parseDouble((String) value);
        }
        // Any other Number converts directly; a non-Number such as Boolean throws
        // ClassCastException.
        return ((Number) value).doubleValue();
    }

    public static boolean isNumeric(String str) {
        // matches() needs the whole string to be digits, so "" counts as numeric while "-1" and
        // "1.5" do not; a null str throws.
        Pattern pattern = Pattern.compile("[0-9]*");
        if (pattern.matcher(str).matches() == false) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 解析成map
     *
     * @param jsonString
     * @return
     */
    public static Object fromJSon(String jsonString, boolean hasData) {
        // Turns JSON text into plain collections: objects become HashMap<String, Object>, arrays
        // of objects become ArrayList<HashMap>, other arrays become lists; null text or any parse
        // error gives null.
        Object result = null;
        if (jsonString == null) {
            return null;
        }
        try {

            // With hasData the text must be an object, and only its "data" value is kept; if that
            // key is absent, result stays null and the method ends up returning null.
            if (hasData) {
                HashMap tmp = JSON.parseObject(jsonString, HashMap.class);
                result = tmp.get("data");
            } else {
                result = JSON.parse(jsonString);
            }
            if (result instanceof JSONObject) {
                // Re-serialising and parsing with a TypeReference replaces fastjson's JSONObject
                // with a HashMap; values nested deeper than one level keep their fastjson types.
                jsonString = ((JSONObject) result).toJSONString();
                HashMap<String, Object> map = JSON.parseObject(jsonString, new TypeReference<HashMap<String, Object>>() {
                });
                result = map;
                //解析里边list
                for (String key : map.keySet()) {
                    if (map.get(key) != null) {
                        String value = map.get(key).toString();
                        // The check is on each value's text, e.g. {"rows":[{"a":1}],"ids":[1,2]}
                        // makes rows an ArrayList of HashMap and ids a List<Object>.
                        if (value.startsWith("[{") && value.endsWith("}]")
                                ) {
                            // Replacing the value of an existing key while iterating keySet is not
                            // a structural change, so the loop does not hit
                            // ConcurrentModificationException.
                            map.put(key, JSON.parseObject(value, new TypeReference<ArrayList<HashMap<String, Object>>>() {
                            }));
                        } else if (value.startsWith("[") && value.endsWith("]")
                                ) {
                            map.put(key, JSON.parseArray(value, Object.class));
                        }

                    }
                }
            } else if (result instanceof JSONArray) {
                jsonString = ((JSONArray) result).toJSONString();
                // Only text framed by "[{" and "}]" takes this path; "[]" or an array of scalars
                // goes to the else branch.
                if (jsonString.startsWith("[{") && jsonString.endsWith("}]")) {
                    ArrayList<HashMap<String, Object>> list = JSON.parseObject(jsonString, new TypeReference<ArrayList<HashMap<String, Object>>>() {
                    });
                    result = list;
                    for (HashMap<String, Object> hashMap : list) {
                        for (String key : hashMap.keySet()) {
                            Object itemValue = hashMap.get(key);
                            // Inside each element, arrays one level down are also turned into
                            // ArrayList<HashMap>.
                            if (itemValue != null && itemValue instanceof JSONArray) {
                                jsonString = ((JSONArray) itemValue).toJSONString();
                                hashMap.put(key, JSON.parseObject(jsonString, new TypeReference<ArrayList<HashMap<String, Object>>>() {
                                }));
                            }
                        }
                    }
                } else {
                    // Elements become strings, e.g. [1,"a"] gives ["1","a"].
                    List<String> list = JSON.parseArray(jsonString, String.class);
                    result = list;
                }
            }
            // An empty-string result becomes null, so {"data":""} written by toJSONString(null,
            // true) reads back as null; a null result reaching this line throws, and the catch
            // below still yields null.
            if (result.equals("")) {
                result = null;
            }
        } catch (Exception e) {
            // Malformed text and missing data look the same to callers: both give null.
            result = null;
        }
        return result;
    }


    public static final String toJSONString(Object result, boolean hasData) {
        // Null gives {"data":""} or "", both of which fromJSon turns back into null.
        if (result == null) {
            return hasData ? "{\"data\":\"\"}" : "";
        }
        SerializeWriter out = new SerializeWriter();
        JSONSerializer serializer = new JSONSerializer(out);
        // A fresh writer and serializer are configured on each call: dates in ISO-8601, enums via
        // toString, null lists, strings and booleans as [], "" and false, and WriteMapNullValue
        // turned off.
        serializer.config(SerializerFeature.UseISO8601DateFormat, true);
        serializer.config(SerializerFeature.WriteEnumUsingToString, true);
        serializer.config(SerializerFeature.WriteNullListAsEmpty, true);
        serializer.config(SerializerFeature.WriteNullStringAsEmpty, true);
        serializer.config(SerializerFeature.WriteNullBooleanAsFalse, true);
        serializer.config(SerializerFeature.WriteMapNullValue, false);
        serializer.write(result);
        String returnJson = out.toString();
        // Wrapping is textual, so a list [1,2] gives {"data":[1,2]}.
        if (hasData)
            returnJson = "{\"data\":" + returnJson + "}";
        return returnJson;
    }

    /**
     * 获取UUID
     *
     * @return
     */
    public static String getUUID() {
        // Decimal string of nextId() from UUID.getInstance called with 1 and 2; every caller
        // passes the same two arguments.
        return String.valueOf(UUID.getInstance(1, 2).nextId());
    }


    /**
     * 通过EntityClass的Path生成ID
     *
     * @param path
     * @return
     */
    public static String getIdByPath(String path) {
        // Null, empty or underscore-prefixed paths give null.
        if (path == null || path.isEmpty() || path.startsWith("_")) {
            return null;
        }
        // Otherwise the text after the last '/', e.g. "A/B/C" gives "C" and "A/B/" gives "".
        if (!path.contains("/"))
            return path;
        else
            return path.substring(path.lastIndexOf('/') + 1);
    }


    /**
     * 获得数据中的Classification数据
     *
     * @return
     */
    public static String getClassification(HashMap<String, Object> data) {
        // Lookup goes through get(), so any casing of the key matches and an empty string comes
        // back as null; a non-String value throws ClassCastException.
        return (String) get(data, "CLASSIFICATION");
    }

    /**
     * 查询是否子类
     *
     * @param entityClassPath 目标类Path
     * @param classPath       父类Path
     * @return
     */
    public static boolean isClass(String entityClassPath, String classPath) {
        if (entityClassPath == null) {
            return false;
        }
        // True when the paths are equal ignoring case or classPath is an ancestor, e.g. "ORG/DEPT"
        // is under "org" but "ORGX/DEPT" is not, because the slash is required; a null classPath
        // throws unless the first test already matched.
        return entityClassPath.equalsIgnoreCase(classPath) || entityClassPath.toUpperCase().startsWith(classPath.toUpperCase() + "/");

    }

    /**
     * Tries the exact key, then the upper-cased key, then scans all keys ignoring case; during the
     * scan the first match in HashMap order wins, and a null map throws.
     */
    public static Object get(HashMap<String, Object> data, String key) {
        Object value = null;
        if (data.containsKey(key))
            value = data.get(key);
        else if (data.containsKey(key.toUpperCase()))
            value = data.get(key.toUpperCase());
        else {
            for (String k : data.keySet()) {
                if (k.equalsIgnoreCase(key)) {
                    value = data.get(k);
                    break;
                }
            }
        }
        // Blank and absent values both come back as null.
        if ("".equals(value))
            value = null;
        return value;
    }

    /**
     * Unlike get(), this uses exact-key lookup; null values appear as the text "null", e.g. values
     * 1 and 2 with "," give "1,2", and an empty list gives "".
     */
    public final static String getKeysJoinChart(ArrayList<HashMap<String, Object>> data, String key, String joinChart) {
        String result = "";
        for (HashMap<String, Object> o : data) {
            result += o.get(key) + joinChart;
        }
        if (!result.equals("")) {
            // Drops the separator added after the last item.
            result = result.substring(0, result.length() - joinChart.length());
        }
        return result;
    }


    public static String now() {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class; it uses the
        // default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
        return sdf.format(new Date());
    }

    public static String nowTime() {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        return sdf.format(new Date());
    }

    public static String nowString() {
        // Default pattern has no slash or colon: eight date digits, a space, then hours, minutes
        // and seconds joined by underscores.
        return nowString("yyyyMMdd HH_mm_ss");
    }

    public static String nowString(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }

    /**
     * 当前日期 yyyy/MM/dd 形式
     *
     * @return
     */
    public static String today() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(new Date());
    }

    /**
     * 判断日期合法性
     *
     * @param date
     * @return
     */
    public static boolean isDate(String date) {
        // Only the first 10 characters are checked, so a trailing time part is ignored; null or
        // shorter strings are rejected.
        if (date != null && !date.isEmpty() && date.length() >= 10) {
            date = date.substring(0, 10);
        } else {
            return false;
        }

        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        // After trimming, the text must be exactly as long as "yyyy/MM/dd", so a leading space
        // shortens it and fails.
        if (date.trim().length() != df.toPattern().length()) {
            return false;
        }

        // Strict parsing rejects month 13 or day 32 instead of rolling them into later dates.
        df.setLenient(false);

        try {
            df.parse(date.trim());
        } catch (ParseException e) {
            return false;
        }

        return true;
    }

    /**
     * 周日，周一，...
     *
     * @return
     */
    public static String getWeekOfDate() {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting one indexes the array with Sunday at 0.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }


    /**
     * 数据是否包含某值
     *
     * @param subClassfications
     * @param classfication
     * @return
     */
    public static boolean contains(String subClassfications, String classfication) {
        // Null on either side is false.
        if (subClassfications == null || classfication == null) {
            return false;
        }
        // Full-width commas are treated like ASCII ones, and items are trimmed and compared
        // ignoring case, so "A, b，C" contains "c".
        for (String cf : subClassfications.replace('，', ',').split(",")) {
            if (cf.trim().equalsIgnoreCase(classfication.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExpandField(String field) {
        // Drops any prefix up to the last dot, but only when a dot appears after position 0, so
        // ".F001" keeps its dot and fails.
        if (field.indexOf('.') > 0)
            field = field.substring(field.lastIndexOf('.') + 1);
        // Needs an upper-case F and exactly three digits: "T.F001" is true, "F1234" and "f001" are
        // false; a null field throws.
        return field.matches("^F\\d{3}$");
    }

    /**
     * 换算成dp后为100%
     *
     * @param context
     * @param dipValue
     * @return
     */
    public static int dip2px(Context context, float dipValue) { //根据手机的分辨率从 dp 的单位 转成为 px(像素)
        // applyDimension multiplies by the display density and the cast truncates, so 1.3dp at
        // density 2.0 gives 2 px, not 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * 获取屏幕宽度
     *
     * @param context
     * @return
     */
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        display.getMetrics(dm);
        // Width in pixels of the default display as filled in by getMetrics.
        return dm.widthPixels;
    }

    /**
     * 拆分集合
     *
     * @param <T>       泛型对象
     * @param resList   需要拆分的集合
     * @param pageCount 每页数量
     * @return List<List < T>> 拆分结果
     */
    public static <T> ArrayList<ArrayList<T>> split(ArrayList<T> resList, int pageCount) {
        // A null list or a page size below 1 gives null.
        if (resList == null || pageCount < 1) {
            return null;
        }
        ArrayList<ArrayList<T>> ret = new ArrayList<ArrayList<T>>();
        int size = resList.size();
        if (size <= pageCount) { // 数据量不足pageCount指定的大小
            // The caller's list itself becomes the single page, not a copy, so later changes to it
            // show in the result.
            ret.add(resList);
        } else {
            // pageSize counts full pages, e.g. size 10 with pageCount 3 gives three pages of 3 and
            // then a remainder page of 1.
            int pageSize = size / pageCount;
            int remainder = size % pageCount;
            for (int i = 0; i < pageSize; i++) { // 整除的情况
                ArrayList<T> itemList = new ArrayList<T>();
                for (int j = 0; j < pageCount; j++) {
                    itemList.add(resList.get(i * pageCount + j));
                }
                ret.add(itemList);
            }
            if (remainder > 0) { // 有余数的情况
                ArrayList<T> itemList = new ArrayList<T>();
                for (int i = 0; i < remainder; i++) {
                    // Leftover items start right after the last full page, at index pageSize *
                    // pageCount.
                    itemList.add(resList.get(pageSize * pageCount + i));
                }
                ret.add(itemList);
            }
        }
        return ret;
    }


}
