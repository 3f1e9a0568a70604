package com.torberex.gma.client.controllers;

import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.ButtonEditNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.TextEditNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.FRadioButton;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.client.widgets.RadioGroup;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

public abstract class AbstractFocusableController extends AbstractLayoutableController {

    private static final int VIEW_FOCUS_DELAY_MS = 10000;
    private static final int VIEW_FOCUS_ASK_DELAY_MS = 200;

    static final String WIDGET_VALUE = "WIDGET_VALUE";
    static final String SELECTION_START = "SELECTION_START";
    static final String SELECTION_END = "SELECTION_END";

    /**
     * This holds the last touch that led to a focus request, until the setFocus Runnable replays
     * it.
     */
    private MotionEventData mMotionEventData;
    /**
     * This is set when a not-yet-focused view starts scrolling, and is cleared on ACTION_UP, on
     * ACTION_CANCEL, or once the node has focus.
     */
    private boolean mMoveEvent = false;
    /**
     * This tells whether the replayed touch should end with an ACTION_UP.
     */
    private boolean mUpEvent = false;

    public AbstractFocusableController(AbstractNode node) {
        super(node);
        Log.v("public AbstractFocusableController(node='", node, "')");
    }

    /**
     * The listeners route special keys and the first touch on an unfocused node to the server. The
     * touch is then replayed locally once focus is granted.
     */
    protected final void registerListeners(final AbstractNode node, final View view) {
        Log.v("protected void registerListeners(node='", node, "', view='", view, "')");
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

                Log.v("public boolean onKey(v='", v, "', keyCode='", keyCode, "', event='", event, "')");

                // Special case. TextEdit can receive CR just to validate the field.
                if (node instanceof FormFieldNode) {
                    final TextEditNode textEditNode = node.getFirstChild(TextEditNode.class);
                    // This check must come before the special-keys test below. Otherwise Enter
                    // would be consumed and sent as a client key event instead of reaching a
                    // TextEdit that wants returns.
                    if ((textEditNode != null) && textEditNode.isAuiWantReturns() && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        // Just return false: the field will validate itself.
                        return false;
                    }
                }

                // Function keys, Tab, Enter and key combinations are handled by the client
                if (((keyCode >= KeyEvent.KEYCODE_F1) && (keyCode <= KeyEvent.KEYCODE_F12)) ||
                        (keyCode == KeyEvent.KEYCODE_TAB) ||
                        (keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (event.isCtrlPressed()) ||
                        (event.isAltPressed())) {

                    // Send user event only on UP or MULTIPLE action of special keys
                    if ((event.getAction() == KeyEvent.ACTION_UP) || (event.getAction() == KeyEvent.ACTION_MULTIPLE)) {
                        // Key codes 131 to 142 are Android's KEYCODE_F1 to KEYCODE_F12.
                        sendKeyEvent(node, event);
                    }
                    // The DOWN half is consumed too, so the widget never sees these keys, while
                    // the client event is sent only once.
                    return true;
                }

                return false;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View widget, final MotionEvent motionEvent) {
                Log.v("public boolean onTouch(widget='", widget, "', motionEvent='", motionEvent, "')");

                final UserInterfaceNode userInterfaceNode = node.getAncestor(UserInterfaceNode.class);
                final AbstractNode focusedNode = userInterfaceNode.getFocusedNode();

                // This returns before any touch state is changed, so a container with no dialog
                // type leaves the event entirely to its parent.
                if ((node instanceof IValueContainerNode)) {
                    final IValueContainerNode valueContainerNode = (IValueContainerNode) node;
                    // If container of node has NONE as AuiDialogType, event must be propagate to the container.
                    if (valueContainerNode.getAuiDialogType() == AbstractNode.DialogType.NONE) {
                        return false;
                    }
                }

                final boolean isMultipleValuesContainer = node instanceof AbstractMultipleValuesContainerNode;
                // This only acts when the node is not focused yet. Touches on a RadioGroup, and
                // touches on the focused node, take the path below that resets mMoveEvent and
                // leaves the event to Android.
                if ((focusedNode != node) && !(view instanceof RadioGroup)) {

                    final boolean canScroll = view.canScrollVertically(-1) || view.canScrollVertically(1);
                    final boolean isWebView = view instanceof WebView;
                    final boolean isRadioButton = view instanceof FRadioButton;
                    final boolean isButtonOfButtonEdit = node.getFirstChild(ButtonEditNode.class) != null && widget instanceof ImageView;
                    final boolean isFieldOfButtonEdit = node.getFirstChild(ButtonEditNode.class) != null && !(widget instanceof ImageView);
                    final boolean isTableLineButton = isMultipleValuesContainer && widget instanceof ImageView;

                    // Check if we are on move events to know how to start a node
                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_CANCEL: // User did move his finger outside the view
                            // A cancelled gesture must not leave a scroll or a pending UP replay
                            // behind.
                            mMoveEvent = mUpEvent = false;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            if (isButtonOfButtonEdit || isTableLineButton || isRadioButton) {
                                // Because the touch is consumed, the view does not set its own
                                // pressed state. It is driven here and cleared again on ACTION_UP.
                                widget.setPressed(true);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Click on the node
                            // we should keep mMoveEvent variable this way (this boolean is set to false only on ACTION_CANCEL and on ACTION_UP)
                            if (!mMoveEvent) {

                                // A web view asks for focus on its first MOVE with mUpEvent
                                // cleared, so only an ACTION_DOWN is replayed once focus arrives.
                                if (isWebView) {
                                    // Send a focus change if we are in a web view
                                    mUpEvent = false;
                                    sendFocusAndFocusedNodeValueIfModified(focusedNode, node, motionEvent, view);
                                } else if (canScroll) {
                                    // When user try to scroll we can block his action to trigger directly events
                                    // Quit the handler in this case
                                    mMoveEvent = true;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:

                            // Click on the node
                            // we should keep mMoveEvent variable this way (this boolean is set to false only on ACTION_CANCEL and on ACTION_UP)
                            if (!mMoveEvent) {

                                mUpEvent = true;
                                sendFocusAndFocusedNodeValueIfModified(focusedNode, node, motionEvent, view);
                                if (isButtonOfButtonEdit) {
                                    ((ButtonEditController) node.getController()).setButtonPressed(true);
                                    widget.setPressed(false);
                                } else {
                                    if (isFieldOfButtonEdit) {
                                        ((ButtonEditController) node.getController()).setButtonPressed(false);
                                    } else if (isTableLineButton) {
                                        widget.setPressed(false);
                                    } else if (isRadioButton) {
                                        ((RadioGroupController) node.getController()).setButtonPressed((FRadioButton) widget);
                                        widget.setPressed(false);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // While scrolling, the touch never requests focus. The flag is cleared on the
                    // UP, so the next gesture starts fresh.
                    if (mMoveEvent) {

                        // Scrolling ends with the UP action
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            mMoveEvent = false;
                        }

                        return false;
                    }

                    // Multiple values containers let Android handle the touch, other nodes consume it
                    boolean shouldBeTreatedByOurOwn = !(node instanceof AbstractMultipleValuesContainerNode);
                    if (shouldBeTreatedByOurOwn) {
                        Log.d("[CLIENT][CONTROLLER] Touch event consumed by our own");
                    } else {
                        Log.d("[CLIENT][CONTROLLER] Touch event handled by android");
                    }

                    // Returning true keeps the view's own touch handling from running, so the
                    // click is not lost: it is replayed by setFocus once the server has moved the
                    // focus here.
                    return shouldBeTreatedByOurOwn;
                }

                // If we have the focus we should unblock mMoveEvent to keep a good behaviour on view
                mMoveEvent = false;

                // False to keep default behaviour
                return false;
            }
        });
    }

    private void sendFocusAndFocusedNodeValueIfModified(final AbstractNode focusedNode
            , final AbstractNode node
            , final MotionEvent motionEvent
            , final View view) {

        Log.v("private void sendFocusAndFocusedNodeValueIfModified(focusedNode='", focusedNode, "', node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");

        // The previously focused field's pending value and cursors are sent before the focus
        // request, so the server receives them first. Multiple-values containers are skipped.
        if (focusedNode != null && !(focusedNode instanceof AbstractMultipleValuesContainerNode)) {

            final AbstractController focusedController = focusedNode.getController();
            if (focusedController instanceof AbstractFocusableController) {
                final AbstractFocusableController focusableController = (AbstractFocusableController) focusedController;
                focusableController.sendValueAndCursorsIfModified();
            }

        }

        // Save the MotionEvent
        mMotionEventData = new MotionEventData(motionEvent.getX(),
                motionEvent.getY(),
                motionEvent.getMetaState(),
                motionEvent.getEventTime(),
                motionEvent.getDownTime());

        sendFocusRequest(node, motionEvent, view);
    }

    protected void sendFocusRequest(AbstractNode node, MotionEvent motionEvent, View view) {
        Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");
        // A touch always requests position 0 here; the touch coordinates are not used.
        sendFocusRequest(node, 0);
    }

    protected void sendFocusRequest(AbstractNode node, int position) {
        Log.v("protected void sendFocusRequest(node='", node, "', position='", position, "')");

        final UserInterfaceNode userInterfaceNode = node.getAncestor(UserInterfaceNode.class);
        final WindowNode windowNode = node.getAncestor(WindowNode.class);
        final WindowNode currentWindowNode = userInterfaceNode.getCurrentWindowNode();
        // The window switch is fired before the cursor or row event so that the server applies the
        // latter in the right window.
        if (windowNode != currentWindowNode) {
            // Make sure the current window node corresponds to the window containing the node
            new ConfigureEvent(userInterfaceNode)
                    .add(AbstractNode.AttributeType.CURRENT_WINDOW, Integer.toString(windowNode.getIdRef()))
                    .fire();
        }

        if (node instanceof AbstractMultipleValuesContainerNode) {
            // For containers the position is a row. For other nodes, CURSOR and CURSOR2 both get
            // the same position, which means an empty selection at that offset.
            new ConfigureEvent(node).add(AbstractNode.AttributeType.CURRENT_ROW, Integer.toString(position)).fire();
        } else {
            new ConfigureEvent(node).add(AbstractNode.AttributeType.CURSOR, Integer.toString(position))
                    .add(AbstractNode.AttributeType.CURSOR2, Integer.toString(position))
                    .fire();
        }
    }

    /**
     * Set the focus to the input view. Some processes are necessary:
     * 1. This call occurs in a thread with no access to the application <p/>
     * 2. Trying to request the focus on the view leads, most of the time, to unsuccessful attempts: Maybe the view is not
     * yet loaded and measured. In this case we do not have to bother about, the read operation generated a new call in the
     * same graphical thread. It results a cycle: read the reference of the view : call to set the focus : read the
     * reference of the view. We have to set limits to occurrences of it. It is the role of this method.
     *
     * @param view The view to focus.
     * @return The Runnable which has been posted.
     */
    Runnable setFocus(final View view, final AbstractNode node) {

        Log.v("protected void setFocus(view='", view, "', node='", node, "')");

        if (view != null) {

            final Application application = node.getApplication();
            if (application != null) {

                final Handler dvmInputHandler = application.getDvmInputHandler();
                if (dvmInputHandler != null) {

                    // The counter must be stored before the first post because the Runnable
                    // unboxes the tag to an int. Resetting it here also gives every setFocus call
                    // a fresh retry budget, even if an earlier Runnable for the same view is still
                    // pending.
                    view.setTag(R.id.view_focused_counter, 0);

                    // A Runnable
                    final Runnable runnable = new Runnable() {

                        @Override
                        public void run() {

                            // A view that cannot take focus is logged once, and nothing is posted
                            // again.
                            if (view.isFocusable() && view.isFocusableInTouchMode()) {

                                // A disabled view falls into the else branch and is treated as
                                // focused without retrying. onFocusedChanged then hides the soft
                                // keyboard for it.
                                if (!view.hasFocus() && view.isEnabled()) {

                                    int counter = (Integer) view.getTag(R.id.view_focused_counter);
                                    counter++;

                                    Log.d("[CLIENT][CONTROLLER] Widget ", view.getClass().getSimpleName(), " from node ", node.getClass().getSimpleName(), " hasn't the focus. Asking again (", counter, ")");

                                    view.requestFocus();
                                    view.setTag(R.id.view_focused_counter, counter);

                                    // The retry budget is VIEW_FOCUS_DELAY_MS /
                                    // VIEW_FOCUS_ASK_DELAY_MS = 10000 / 200 = 50. The counter is
                                    // incremented before this check, so requestFocus runs up to 51
                                    // times, about 10 s apart in total, before giving up with an
                                    // error.
                                    if (counter <= (VIEW_FOCUS_DELAY_MS / VIEW_FOCUS_ASK_DELAY_MS)) {
                                        dvmInputHandler.postDelayed(this, VIEW_FOCUS_ASK_DELAY_MS);
                                    } else {
                                        Log.e("[CLIENT][CONTROLLER] Widget ", view.getClass().getSimpleName(), " from node ", node.getClass().getSimpleName(), " cannot have the focus. Waited ", VIEW_FOCUS_DELAY_MS, "ms.");
                                    }

                                } else {
                                    // Reset the tag
                                    view.setTag(R.id.view_focused_counter, 0);

                                    if (mMotionEventData != null) {

                                        final float x = mMotionEventData.x;
                                        final float y = mMotionEventData.y;

                                        // MotionEvent times use the uptime clock, so the replayed
                                        // gesture must start from uptimeMillis and not from the
                                        // stored times, which may be up to 10 s old.
                                        long downTime = SystemClock.uptimeMillis();
                                        // This keeps the original press duration on the new time
                                        // base. For example, an original down at 1000 and event at
                                        // 1120 is 120 ms; with a new downTime of 50000 the
                                        // replayed UP is at 50120, so a tap is not turned into a
                                        // long press.
                                        long eventTime = ((mMotionEventData.eventTime - mMotionEventData.downTime) + downTime);

                                        // We can send false ACTION_DOWN and ACTION_UP events only
                                        // if the view is not RadioGroup
                                        if (!(view instanceof RadioGroup)) {

                                            // Send an ACTION_DOWN to complete a click
                                            MotionEvent motionDownEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, mMotionEventData.meta);
                                            view.dispatchTouchEvent(motionDownEvent);
                                            motionDownEvent.recycle();

                                            if (mUpEvent) {
                                                // Send an ACTION_UP to complete a click
                                                MotionEvent motionUpEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, mMotionEventData.meta);

                                                // To handle correctly the android view sending information in 2 different threads
                                                // to compute the highlight effects, we have to send a notifyDataSetChanged before sending the ACTION_UP
                                                if (view instanceof ListView) {
                                                    ListView listView = (ListView) view;
                                                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                                                }

                                                view.dispatchTouchEvent(motionUpEvent);
                                                motionUpEvent.recycle();
                                                // Reset so that a later replay triggered by a web
                                                // view MOVE sends only the DOWN.
                                                mUpEvent = false;
                                            }
                                        }

                                        // Cleared so that the touch is replayed only once; later
                                        // focus gains go through onFocusedChanged instead.
                                        mMotionEventData = null;

                                        onFocusedChangedByMotionEvent(true);

                                    } else {
                                        onFocusedChanged(true);
                                    }

                                }
                            } else {
                                Log.d("[CLIENT][CONTROLLER] View ", view.getClass().getSimpleName(), " not focusable");
                            }
                        }
                    };

                    // Push the runnable on the widget focus handler
                    dvmInputHandler.post(runnable);
                    return runnable;
                } else {
                    Log.d("[CLIENT][CONTROLLER] Unable to give the focus: handler not found");
                }
            } else {
                Log.d("[CLIENT][CONTROLLER] Unable to give the focus: application not found");
            }
        } else {
            Log.d("[CLIENT][CONTROLLER] Unable to give the focus to the view");
        }

        return null;
    }

    /**
     * Saves the cost of all public this#setFocus(View)
     *
     * @see this#setFocus(View, AbstractNode)
     */
    public Runnable setFocus(final AbstractNode node) {
        Log.v("protected void setFocus(node='", node, "')");
        return setFocus(getView(), node);
    }

    /**
     * Enclosure of the processes related to the cursors so that they are not every time reconstructed in the case of several
     * input controllers which require them.
     *
     * @param configureEvent The edit event to complete.
     */
    protected void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");
        // Nothing to do for standard widgets
    }

    /**
     * This method is overridden for advanced controllers to return the proper value node.
     *
     * @return The value node to be edited.
     */
    protected IValueNode getValueNode() {
        return null;
    }

    /**
     * Get the value to send to server
     *
     * @return value to send to server
     */
    protected String getValueToSend() {
        return getWidgetValue();
    }

    @SuppressWarnings("JavadocReference")
    /**
     * This is a one stone method. It centralizes the treatment of shortcuts events. <p/>
     * The cost of maintaining a version per controller is then saved.
     *
     * @see this#sendKeyEvent
     * @see this#sendValue
     * @see this#sendValueAndCursorsIfModified
     */
    @Override
    public final void sendKeyEvent(final AbstractNode node, final KeyEvent keyEvent) {
        Log.v("public void sendKeyEvent(node='", node, "', keyEvent='", keyEvent, "')");
        final com.torberex.gma.client.userevents.KeyEvent dvmKeyEvent = new com.torberex.gma.client.userevents.KeyEvent(node, keyEvent);
        // The field value is sent before the key event so that the server handles the key with the
        // current value.
        sendValueAndCursorsIfModified();
        dvmKeyEvent.fire();
    }

    /**
     * Saves the cost of creating variables across controllers
     *
     * @see this#sendValueAndCursorsIfModified
     * @see this#sendValueAndCursorsIfModified
     */
    protected void sendValue(final String value) {
        Log.v("protected void sendValue(value='", value, "')");

        final ConfigureEvent configureEvent = new ConfigureEvent(getValueNode());
        configureEvent.add(AbstractNode.AttributeType.VALUE, value);
        configureEvent.fire();
    }

    /**
     * Enclosure to methodize the operations of sending events
     */
    public void sendValueAndCursorsIfModified() {
        Log.v("public void sendValueAndCursorsIfModified()");

        // The base getValueNode returns null, so nothing is sent unless a subclass supplies a
        // value node.
        if (getValueNode() != null) {
            final ConfigureEvent configureEvent = new ConfigureEvent(getValueNode());
            // Only differences are sent: the value when the widget differs from the node, and the
            // cursors added by subclasses. An event with neither is not fired.
            if (hasWidgetValueChanged(getNodeValue())) {
                configureEvent.add(AbstractNode.AttributeType.VALUE, getValueToSend());
            }
            addCursorsChangeIfModified(configureEvent);
            if (!configureEvent.isEmpty()) {
                configureEvent.fire();
            }
        }
    }

    /**
     * Enclosure to methodize the operations of sending events
     *
     * @param fieldValue The value to send.
     */
    public void sendValueAndCursorIfModified(final String fieldValue) {
        Log.v("public void sendValueAndCursorsIfModified(value='", fieldValue, "')");

        if (getValueNode() != null) {
            final ConfigureEvent configureEvent = new ConfigureEvent(getValueNode());
            // The widget value is compared with the given fieldValue, not the node value, and
            // fieldValue is what gets sent.
            if (hasWidgetValueChanged(fieldValue)) {
                configureEvent.add(AbstractNode.AttributeType.VALUE, fieldValue);
            }
            addCursorsChangeIfModified(configureEvent);
            if (!configureEvent.isEmpty()) {
                configureEvent.fire();
            }
        }
    }

    /**
     * Get a value of the node.
     *
     * @return The value of the node.
     */
    protected abstract String getNodeValue();

    /**
     * Get a value of the widget.
     *
     * @return The value of the widget.
     */
    protected abstract String getWidgetValue();

    /**
     * Register a listener that is notified when a FormField that is currently edited (the register listener method is also used for FieldEdit)
     * gets the touched state:
     * FR the field is touched by the BackEnd.
     */
    public abstract void registerDialogTouchedListener();

    public boolean hasWidgetValueChanged() {
        final String value = getWidgetValue();
        // A null widget value always counts as unchanged.
        return (value != null) && (!value.equals(getNodeValue()));
    }

    public boolean hasWidgetValueChanged(final String fieldValue) {
        final String widgetValue = getWidgetValue();
        return (widgetValue != null) && (!widgetValue.equals(fieldValue));
    }

    /**
     * Handy method to prevent from duplication of this method in the widgets
     *
     * @param node The node in which to search for.
     * @return The touched node by the BackEnd
     */
    public ActionNode getDialogTouchedNode(AbstractNode node) {
        final WindowNode windowNode = node.getAncestor(WindowNode.class);
        if (windowNode != null) {
            return windowNode.getDialogTouchedNode();
        }
        return null;
    }

    /**
     * Reset the cursor of the editText to handle correctly the selection behavior on infield actions
     *
     * @param editText that needs cursor to be reseted to 0
     */
    void resetCursor(final EditText editText) {
        Log.v("protected void resetCursor(editText='", editText, "')");
        editText.setSelection(0, 0);
    }

    /**
     * Handles the cursor from the given parameters.
     *
     * @param editText
     * @param cursor
     * @param cursor2
     */
    void handleCursor(EditText editText, int cursor, int cursor2) {
        Log.v("protected void handleCursor(editText='", editText, "', cursor='", cursor, "', cursor2='", cursor2, "')");

        // Set the visibility as false to give the priority to the existing selection behaviour
        editText.setCursorVisible(false);

        final Editable editTextValue = editText.getText();

        // A cursor of 0 with a cursor2 of -1 selects all the text. On "abcd", cursor 1 and cursor2
        // 3 select "bc". A cursor of 5 on "abcd" matches no branch and leaves the selection as it
        // was.
        if (cursor2 == -1 && cursor == 0) {
            // Select all the text
            editText.setSelection(0, editTextValue.toString().length());
        } else if (cursor2 > cursor && editTextValue.toString().length() >= cursor2) {
            // Select text cursor to cursor2
            editText.setSelection(cursor, cursor2);
        } else if (editTextValue.length() >= cursor) {
            editText.setSelection(cursor);
        }

        // Set the visibility as true to be able to write after setting the cursor
        editText.setCursorVisible(true);
    }

    /**
     * Check whether a node can be edited or not.
     *
     * @param node The node to be tested.
     * @return whether such widget is active and enabled.
     */
    protected boolean isEditable(final IValueContainerNode node) {
        if (node.hasAuiDialogType()) {
            // With a dialog type, only INPUT, INPUT_ARRAY and CONSTRUCT can be edited. Without
            // one, being active is enough.
            return (node.isAuiActive() &&
                    ((node.getAuiDialogType() == AbstractNode.DialogType.INPUT) ||
                            (node.getAuiDialogType() == AbstractNode.DialogType.INPUT_ARRAY) ||
                            (node.getAuiDialogType() == AbstractNode.DialogType.CONSTRUCT)));
        }
        return node.isAuiActive();
    }

    /**
     * Notify the focus of a node and perform on the widget is required
     */
    public void onFocusedChanged(final boolean focused) {
        Log.v("public void onFocused()");

        // Remove keyboard when focused was by touch
        final View view = getView();
        // The soft keyboard is hidden for widgets that take no typed text, and for disabled views.
        if (focused && (view instanceof FSpinnerEditText || view instanceof CheckBox || view instanceof GeneroListView || !view.isEnabled())) {
            ActivityHelper.hideSoftKeyboard(getActivity());
        }
    }

    /**
     * This is reached only when a saved touch was replayed, so subclasses can override it to tell
     * touch focus apart from other focus changes.
     */
    public void onFocusedChangedByMotionEvent(boolean focused) {
        Log.v("public void onFocusedChangedByMotionEvent()");

        onFocusedChanged(focused);
    }

    /**
     * Method to replace the numeric separator by the separator from the settings
     *
     * @param value
     * @return value with the decimal separator from settings
     */
    String replaceNumericSeparators(String value, final String decimalSeparator, final AbstractNode.VarType widgetValueType) {
        Log.v("public replaceNumericSeparators(value='", value, "', toReplaceDecimalSep='", decimalSeparator, "', varType='", widgetValueType, "')");

        // An empty value is returned unchanged.
        if (value.isEmpty()) {
            return value;
        }

        if (widgetValueType != AbstractNode.VarType.SMALLINT
                && widgetValueType != AbstractNode.VarType.INTEGER
                && widgetValueType != AbstractNode.VarType.BIGINT) {

            // Only the first '.' or ',' is replaced, so "12,5" with "." gives "12.5", and integer
            // types are left untouched. replaceFirst reads '$' and '\' in the separator as
            // replacement syntax.
            value = value.replaceFirst("([,.])", decimalSeparator);
        }

        return value;
    }

    /**
     * Class wrapper for some useful MotionEvent data
     */
    private static class MotionEventData {

        public final float x;
        public final float y;
        public final int meta;
        final long downTime;
        final long eventTime;

        /**
         * The eventTime parameter comes before downTime, unlike the field order. Callers must pass
         * getEventTime first.
         */
        MotionEventData(float x, float y, int meta, long eventTime, long downTime) {
            this.x = x;
            this.y = y;
            this.meta = meta;
            this.eventTime = eventTime;
            this.downTime = downTime;
        }

        @Override
        public String toString() {
            return "{ X: '" + x + "'; Y: '" + y + "'; META: '" + meta + "'; eventTime: '" + eventTime + "'; downTime: '" + downTime + "'; }";
        }
    }

}
