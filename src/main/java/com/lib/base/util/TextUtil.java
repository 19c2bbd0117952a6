/*
 * Formats numbers as decimal strings, masks character ranges with asterisks, abbreviates large
 * counts and handles clipboard and EditText text. Every method is static and independent.
 * formatEraseZero and the fixed-digit helpers only pick a DecimalFormat pattern for formatDecimal.
 */
package com.lib.base.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import java.text.DecimalFormat;

public class TextUtil {

    /**
     * 格式化数值，消除无效的0
     * #.## 小数点后面最多保留两位，超过两位末尾的0会被消除
     * @param text
     * @return
     */
    public static String formatEraseZero(Object text) {
        return formatDecimal("#.##", text);
    }

    /**
     * 小数处理后，保留0位。{text}
     * 四舍五入
     */
    public static String formatDecimalZero(Object text) {
        return formatDecimal("0", text);
    }

    /**
     * 小数处理后，保留1位。{text}.0
     * 四舍五入
     * @param text
     * @return
     */
    public static String formatDecimalOne(Object text) {
        return formatDecimal("0.0", text);
    }

    /**
     * 小数处理后，保留2位。{text}.00
     * 四舍五入
     * @param text
     * @return
     */
    public static String formatDecimalTwo(Object text) {
        return formatDecimal("0.00", text);
    }

    /**
     *  @param pattern 匹配样式，参照{@link DecimalFormat}
     *                 {@link DecimalFormat#format(double)}
     *  @param text 需要匹配的值
     *  四舍五入处理
     */
    public static String formatDecimal(String pattern, Object text) {
        // Null, empty or unparseable input is formatted as zero. For example,
        // formatDecimalTwo(null) gives "0.00" and formatEraseZero("1.50") gives "1.5".
        double formatDouble = 0;
        if(text!=null){
            String textString = text.toString();
            if(!"".equals(textString)){
                try {
                    formatDouble = Double.parseDouble(text.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        DecimalFormat decimalFormat=new DecimalFormat(pattern);
        return decimalFormat.format(formatDouble);
    }

    /**
     * 隐藏账号
     */
    public static String hideAccount(String account) {
       return hideText(account, 3, 6);
    }

    /**
     * 隐藏文字 &emsp;主要用于敏感信息 例如：身份证，手机号，邮箱等
     * @param text 需要被隐藏的文字
     * @param startIndex 从第k个字符开始隐藏
     * @param endIndex 至第k个字符结束
     * @dec k : k 从0开始
     * @dec 示例：1.若想隐藏手机号中间四位，则写为：hideText(text,3,6)
     * @dec   2.若想隐藏邮箱用户，则写为：hideText(text,0,text.indexOf("@")-1)；
     * @return 结果文本会在text基础上，粒度的范围内，生成*，其它内容不会改变文本顺序
     */
    public static String hideText(String text, int startIndex, int endIndex) {
      if(TextUtils.isEmpty(text)) {
        return "";
      }
      // Both bounds are inclusive. An end past the text just masks to the end, so
      // hideText("13812345678", 3, 6) yields "138****5678". The result always has the input's
      // length.
      if(startIndex > endIndex) {
        return text;
      }
      StringBuilder result = new StringBuilder();
      for(int i = 0; i < text.length(); i ++) {
        if(i >= startIndex && i <= endIndex) {
          result.append("*");
        }else {
          result.append(text.charAt(i));
        }
      }
      return result.toString();
    }


    /**
     * Behaves exactly like ShareUtil.copy: empty text does nothing, and a null clipboard service
     * is skipped.
     */
    public static void copy(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", text);
        if (clipboardManager != null) {
          clipboardManager.setPrimaryClip(clip);
        }
    }

    public static void setText(EditText editText, String content) {
      editText.setText(content);
      // Puts the cursor after the new text. Any failure while doing so is swallowed, so the text
      // is still set.
      try {
        editText.setSelection(content.length());
      }catch (Exception e) {

      }

  }

    public static String formatHotNumber(String number){
        if (TextUtils.isEmpty(number)){
            return "0";
        }
        long hotNum = 0;
        try {
            // If parsing fails, hotNum stays zero and the original string is returned unchanged.
            hotNum = Long.parseLong(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Values strictly above 10000 are divided with integer truncation: "25999" becomes "2w",
        // while "10000" is returned as is.
        if (hotNum>10000){
            hotNum = hotNum/10000;
            return hotNum+"w";
        }
        return number;
    }
}
