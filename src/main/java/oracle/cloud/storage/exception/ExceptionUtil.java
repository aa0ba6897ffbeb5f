package oracle.cloud.storage.exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exception utility methods
 */
public class ExceptionUtil {
    /**
     * Trims the specified exception stack trace up to and including the
     * first frame with the specified method name.
     * 
     * @param e - exception
     * @param methodName - occurrence of the stack to be trimmed
     */
    public static void trimStackTrace(Exception e, String methodName) {
        List<StackTraceElement> stack = new ArrayList<StackTraceElement>(
                Arrays.asList(e.getStackTrace()));
        int size = stack.size();
        // Only the first matching frame counts. Frames up to and including it are dropped. For
        // example, a stack [a, b, m, c] trimmed at "m" becomes [c]. If no frame matches, the trace
        // is left unchanged.
        for (int i = 0; i < size; i++) {
            if (stack.get(i).getMethodName().equals(methodName)) {
                List<StackTraceElement> subList = stack.subList(i + 1, size);
                e.setStackTrace(subList.toArray(new StackTraceElement[subList.size()]));
                break;
            }
        }
    }
}
