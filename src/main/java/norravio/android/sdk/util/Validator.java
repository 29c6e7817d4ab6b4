package norravio.android.sdk.util;

import java.util.regex.Pattern;

public final class Validator {

    // 邮箱参数检验
    public static int EMAIL_MIN_LENGTH = 4;
    /**
     * These limits are public and non-final, so changing them affects every later check.
     */
    public static int EMAIL_MAX_LENGTH = 54;

    // 基本的 Email 正则规则
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$"
    );

    // 添加额外规则以排除无效的邮箱地址
    private static final Pattern INVALID_EMAIL_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.con$"
    );

    // 密码参数检验
    public static int PASSWORD_MIN_LENGTH = 6; // 密码最小长度
    public static int PASSWORD_MAX_LENGTH = 54; // 密码最大长度

    /**
     * 校验邮箱地址是否合法
     *
     * @param email 邮箱地址
     * @return 如果邮箱地址合法返回 true，否则返回 false
     */
    public static boolean validateEmail(String email) {
        // Order: null or empty, then length 4 to 54 inclusive, then the ".con" rejection, then the
        // general pattern.
        if (isNullOrEmpty(email)) {
            return false;
        }

        // 检查邮箱地址的长度限制
        if (email.length() < EMAIL_MIN_LENGTH || email.length() > EMAIL_MAX_LENGTH) {
            return false;
        }

        // 检查是否匹配无效邮箱地址的正则规则
        if (INVALID_EMAIL_PATTERN.matcher(email).matches()) {
            return false;
        }

        // 检查邮箱地址是否匹配基本的正则规则
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * 校验密码的位数是否合法
     *
     * @param password 密码字符串
     * @return 如果密码的位数合法返回 true，否则返回 false
     */
    public static boolean validatePassword(String password) {
        // 检查密码的长度是否在指定范围内
        return password.length() >= PASSWORD_MIN_LENGTH
                && password.length() <= PASSWORD_MAX_LENGTH;
    }

    /**
     * 校验输入的字符串是否为 6 位数字
     *
     * @param input 待校验的字符串
     * @return 校验结果，true 表示为 6 位数字，false 表示不是
     */
    public static boolean isPasscode(String input) {
        // 正则表达式：^[0-9]{6}$ 表示字符串必须是 6 位数字
        String regex = "^[0-9]{6}$";
        return input.matches(regex);
    }

    /**
     * 校验输入的手机号码是否为中国大陆的有效手机号码
     *
     * @param phoneNumber 待校验的手机号码
     * @return 校验结果，true 表示为有效的中国大陆手机号码，false 表示不是
     */
    public static boolean isChinesePhone(String phoneNumber) {
        // 正则表达式：^1[3-9]\d{9}$ 表示手机号码首位为 1，第二位为 3-9 之间的数字，后跟 9 个数字
        String regex = "^1[3-9]\\d{9}$";
        // Eleven digits in total, e.g. 13912345678 passes and 12912345678 fails on the second
        // digit.
        return phoneNumber.matches(regex);
    }

    /**
     * 判断给定的电话号码是否符合国际电话号码规范格式。
     *
     * @param countryCode 国家代码，比如中国为 "+86"。
     * @param phoneNumber 不包含国家代码的电话号码部分。
     * @return 如果电话号码符合国际电话号码规范格式，则返回 true，否则返回 false。
     */
    public static boolean isInternationalPhone(String countryCode, String phoneNumber) {
        // 拼接国家代码和电话号码部分
        String fullPhoneNumber = countryCode.concat(phoneNumber);

        // 国际电话号码通常以加号（+）开头，后面紧跟着国家代码和电话号码
        String regex = "^\\+[0-9]{3,18}$";

        // The country code must carry the plus sign: "+86" with "13912345678" leaves 13 digits,
        // within 3 to 18.
        return fullPhoneNumber.matches(regex);
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
