/*
 * Callback that receives a msgQueue through its single action method.
 */
package zalvetix;

public interface eventListener {
     void action(msgQueue msg);
}
