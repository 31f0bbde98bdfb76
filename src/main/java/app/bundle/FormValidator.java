package app.bundle;

import android.content.Context;
import android.util.Patterns;

import com.ralritec.R;

/**
 * Checks the name, email and password fields of the sign-in, sign-up and account forms. Each check
 * returns the message to show, or null when the value is acceptable. An empty value is an error
 * only when the field is obligatory.
 */
public class FormValidator {

    private static final int NAME_MIN_LENGTH = 2;
    private static final int NAME_MAX_LENGTH = 64;
    private static final int PASSWORD_MIN_LENGTH = 6;

    private final Context context;

    public FormValidator(Context context) {
        this.context = context;
    }

    public String validateName(String name, boolean obligatory) {
        String value = name == null ? "" : name.trim();
        if (value.isEmpty()) {
            return obligatory ? context.getString(R.string.error_name_required) : null;
        }
        if (value.length() < NAME_MIN_LENGTH || value.length() > NAME_MAX_LENGTH) {
            return context.getString(R.string.error_name_invalid);
        }
        return null;
    }

    public String validateEmail(String email, boolean obligatory) {
        String value = email == null ? "" : email.trim();
        if (value.isEmpty()) {
            return obligatory ? context.getString(R.string.error_email_required) : null;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            return context.getString(R.string.error_email_invalid);
        }
        return null;
    }

    public String validatePassword(String password, boolean obligatory) {
        if (password == null || password.isEmpty()) {
            return obligatory ? context.getString(R.string.error_password_required) : null;
        }
        if (password.length() < PASSWORD_MIN_LENGTH || StringUtils.isBlank(password)) {
            return context.getString(R.string.error_password_invalid);
        }
        return null;
    }

    /**
     * The repeated password must match the first one exactly.
     */
    public String validatePasswordCopy(String password, String copy, boolean obligatory) {
        if (copy == null || copy.isEmpty()) {
            return obligatory ? context.getString(R.string.error_password_required) : null;
        }
        if (!copy.equals(password)) {
            return context.getString(R.string.error_password_copy_invalid);
        }
        return null;
    }
}
