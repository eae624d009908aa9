/*
 * TextBox that filters the returned text when the constraints are exactly PHONENUMBER; it also
 * holds a FormItem passed in at construction.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PhoneTextBox extends TextBox {
   
    public FormItem widget;
    
    public PhoneTextBox(String title, String text, int maxsize, int constraints, FormItem widget) {
        super(title, text, maxsize, constraints);
        this.widget = widget;
    }
    
    public final String getString() {
        String string = super.getString();
        int constraints = getConstraints();
        // Any other constraint value, including PHONENUMBER combined with modifier flags, returns
        // the text unchanged.
        if (string == null || string.length() == 0 || constraints != TextField.PHONENUMBER) {
            return string;
        }
        StringBuffer sb = new StringBuffer(string);
        // i advances only when a character is kept, because deleteCharAt shifts the rest left.
        // Example: "+1 (555) 12.34" gives "+1 (555) 1234".
        for (int i = 0; i < sb.length(); ) {
            char ch = sb.charAt(i);
            if (!Character.isDigit(ch) && ch != '(' && ch != ')' && ch != '-' && ch != '+' && ch != ' ') {
                sb.deleteCharAt(i);
            } else {
                ++i;
            }
        }
        return new String(sb);
    }
}
