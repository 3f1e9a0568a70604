/*
 * Turns a JSON array of QA event descriptors into event objects and queues each one on the current
 * Application through addQASendEvent, returning how many were queued. invoke picks the event class
 * from the first word of each entry's eventType; key sequences are split by parseKeySequence,
 * which uses constructSpecialKeyEvent and stringToKeyCode for bracketed keys. Each event object
 * does its work only when its dispatch method is called. Node-targeted events resolve the node id
 * through the NodesManager, climb to the nearest node with a controller, and act according to that
 * controller's type. Keystroke events act on the focused node instead.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ActionBarMenuActionController;
import com.torberex.gma.client.controllers.ICompletableController;
import com.torberex.gma.client.controllers.IDialogContainer;
import com.torberex.gma.client.controllers.NavigatorDialogController;
import com.torberex.gma.client.controllers.PageController;
import com.torberex.gma.client.controllers.ScrollGridController;
import com.torberex.gma.client.controllers.TableController;
import com.torberex.gma.client.controllers.TopMenuCommandController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.MenuActionNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.TopMenuCommandNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ViewHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native function implementation used to feed a Genero application with
 * "fake" events such as keystrokes or clicks.
 */
public class SendEvents extends AbstractFunctionCall {

    // //////////////////////////////////////////////////////////////// //
    // Inner interfaces
    // //////////////////////////////////////////////////////////////// //
    
    /**
     * Used to provide an abstraction for all kind of events
     */
    public interface IEvent {
        /**
         * Replays the event against the user interface as it is at that moment; invoke only queues
         * events and never calls this.
         */
        public void dispatch();
    }
    
    // //////////////////////////////////////////////////////////////// //
    // Inner classes
    // //////////////////////////////////////////////////////////////// //

    /**
     * Simulate a click on a controller view.
     */
    private class MouseClick implements IEvent {

        /**
         * Press length given to ViewHelper.clickOnView for both tab clicks and generic view
         * clicks.
         */
        private static final int PRESS_DURATION_MILLIS = 500;

        /**
         * Node id resolved through the NodesManager when dispatch runs, not when the event is
         * built.
         */
        int mIdRef;
        String mSubIdRef;
        /**
         * Button number: 1, 2 or 3 for numeric event types, and 1 for "left".
         */
        int mButton;
        /**
         * Sub-part name handed to controller.getView; for completers, "COMPLETER_POPUP_n" selects
         * popup item n.
         */
        String mSubPart;

        public MouseClick(int idRef, String subIdRef, int button, String subPart) {
            Log.v("public MouseClick(idRef='", idRef, "', subIdRef='", subIdRef, "', button='", button,
                  "', subPart='", subPart, "')");
            mIdRef = idRef;
            mButton = button;
            mSubIdRef = subIdRef;
            mSubPart = subPart;
        }

        /**
         * The branch order matters: menu, navigator and tab controllers are handled before the
         * completer check and the generic view click.
         */
        @Override
        public void dispatch() {
            AbstractNode node = getNodesManager().getNode(mIdRef);
            if (node != null) {
                // Find the closest node that has a controller
                AbstractNode controllerNode = node;
                // Stops at the first ancestor that owns a controller; if no ancestor has one, the
                // click is dropped without a log entry.
                while (controllerNode != null && controllerNode.getController() == null) {
                    controllerNode = controllerNode.getParent();
                }
                if (controllerNode != null) {
                    AbstractController controller = controllerNode.getController();
                    if (controller instanceof ActionBarMenuActionController) {
                        ((ActionBarMenuActionController) controller).onMenuItemClick((MenuItem) controller.getComponent());
                    } else if (controller instanceof TopMenuCommandController) {
                        ((TopMenuCommandController) controller).onMenuItemClick(((TopMenuCommandController) controller).getMenuItem());
                    } else if (controller instanceof NavigatorDialogController) {
                        // On a navigator, an ActionEvent is fired only when the clicked node
                        // itself is an action node; other nodes are ignored.
                        if (node instanceof IActionNode) {
                            ActionEvent ae = new ActionEvent((IActionNode) node);
                            ae.fire();
                        }
                    } else if (controller instanceof PageController) {
                        TextView view = ((PageController) controller).getTabView();
                        ViewHelper.clickOnView(view, PRESS_DURATION_MILLIS, mButton);
                    } else if ((controller instanceof ICompletableController) &&
                               ((ICompletableController) controller).getCompleterController() != null
                               && mSubPart.startsWith("COMPLETER_POPUP")) {
                        // When testing Completer, we are able to click on a popup item. The given subpart
                        // should be formatted as following to specify which item should be clicked :
                        // For the first element: "COMPLETER_POPUP_1", for the next "COMPLETER_POPUP_2", etc
                        ICompletableController completableController = (ICompletableController) controller;
                        // For example, "COMPLETER_POPUP_3" splits into COMPLETER, POPUP and 3, so
                        // index is "3".
                        String[] splittedSubpart = mSubPart.split("_");
                        String index = splittedSubpart[splittedSubpart.length - 1];
                        try {
                            ListPopupWindow popup = completableController.getCompleterController().getPopup();
                            // Popup positions start at 0, so item 3 becomes position 2; a
                            // non-numeric index such as "x" is caught below as
                            // NumberFormatException.
                            popup.performItemClick(Integer.valueOf(index) - 1);
                        } catch (NoSuchFieldException e) {
                            raiseError("COMPLETER POPUP: no such field or illegal access exception: " + e);
                        } catch (IllegalAccessException e) {
                            raiseError("COMPLETER POPUP: Illegal access exception: " + e);
                        } catch (NumberFormatException e) {
                            raiseError("Completer popup item click should have the following subname: COMPLETER_POPUP_1, COMPLETER_POPUP_2, ...: " + e);
                        }
                    } else {
                        // Any other controller resolves the sub-view from the sub id and sub-part,
                        // and that view receives a timed press.
                        View view = controller.getView(mSubIdRef, mSubPart);
                        ViewHelper.clickOnView(view, PRESS_DURATION_MILLIS, mButton);
                    }
                }
            } else {
                Log.e("[CLIENT][CONTROLLER] Unable to find node '", mIdRef, "'");
            }
        }
    }

    /**
     * Scrolls the nearest controller of a node to the integer in mScrollValue.
     */
    private class Scroll implements IEvent {

        int mIdRef;
        String mScrollValue;
        String mWheelId;
        String mSubIdRef;
        String mAction;

        public Scroll(int idRef, String scrollValue, String subIdRef, String wheelId, String action) {
            Log.v("public Scroll(idRef='", idRef, "', scrollValue='", scrollValue, "', subIdRef='", subIdRef,
                  "', wheelId='", wheelId, "', action='", action, "')");
            mIdRef = idRef;
            mScrollValue = scrollValue;
            mWheelId = wheelId;
            mSubIdRef = subIdRef;
            mAction = action;
        }

        /**
         * The scroll value is parsed at dispatch time, so a non-numeric value throws
         * NumberFormatException here, not in invoke.
         */
        @Override
        public void dispatch() {
            AbstractNode node = getNodesManager().getNode(mIdRef);
            if (node != null) {
                // Find the closest node that has a controller
                AbstractNode controllerNode = node;
                while (controllerNode != null && controllerNode.getController() == null) {
                    controllerNode = controllerNode.getParent();
                }
                if (controllerNode != null) {
                    AbstractController controller = controllerNode.getController();
                    if (controller instanceof TableController) {
                        TableController tableController = (TableController) controller;
                        // Tables and scroll grids take the value through onOffsetChanged rather
                        // than scrolling their view.
                        tableController.onOffsetChanged(Integer.parseInt(mScrollValue));

                    } else if (controller instanceof ScrollGridController) {
                        ScrollGridController scrollGridController = (ScrollGridController) controller;
                        scrollGridController.onOffsetChanged(Integer.parseInt(mScrollValue));
                    } else {
                        // Other controllers have their view scrolled vertically to that position,
                        // with x held at 0.
                        controller.getView().scrollTo(0, Integer.parseInt(mScrollValue));
                    }

                }

            } else {
                Log.e("[CLIENT][CONTROLLER] Unable to find node '", mIdRef, "'");
            }
        }
    }

    /**
     * Blocks until the completer popup of the nearest controller shows, or until the polling limit
     * runs out.
     */
    private class Wait implements IEvent {

        int mIdRef;
        String mWidgetType;
        String mName;
        String mSupName;

        public Wait(int idRef, String widgetType, String name, String supName) {
            Log.v("public Wait(idRef='", idRef, "', widgetType='", widgetType, "', name='", name, "', supName='", supName, "')");
            mIdRef = idRef;
            mWidgetType = widgetType;
            mName = name;
            mSupName = supName;
        }

        /**
         * Unlike the other events, this does not log a missing node: a null node just leaves
         * controllerNode null and nothing happens.
         */
        @Override
        public void dispatch() {
            AbstractNode node = getNodesManager().getNode(mIdRef);
            // Find the closest node that has a controller
            AbstractNode controllerNode = node;
            while (controllerNode != null && controllerNode.getController() == null) {
                controllerNode = controllerNode.getParent();
            }
            if (controllerNode != null) {
                AbstractController controller = controllerNode.getController();
                if (controller instanceof ICompletableController) {
                    // Polls at most five times, one second apart. For example, if the popup never
                    // appears, this sleeps five times for about 5000 ms in total and returns
                    // without an error.
                    for (int count = 0; count < 5; count++) {
                        if (!((ICompletableController) controller).getEdit()
                                .isPopupShowing()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e("[CLIENT][CONTROLLER] Interrupted: should never happens" + e);
                            }
                        } else {
                            break;
                        }
                    }
                }

            }
        }

    }

    /**
     * Sends a wheel up or wheel down action to the dialog of the nearest dialog-container
     * controller.
     */
    private class Wheel implements IEvent {

        int mIdRef;
        String mWheelId;
        String mSubIdRef;
        String mAction;

        public Wheel(int idRef, String subIdRef, String wheelId, String action) {
            Log.v("public Wheel(idRef='", idRef, "', subIdRef='", subIdRef, "', wheelId='", wheelId, "', action='", action, "')");
            mIdRef = idRef;
            mWheelId = wheelId;
            mSubIdRef = subIdRef;
            mAction = action;
        }

        @Override
        public void dispatch() {
            AbstractNode node = getNodesManager().getNode(mIdRef);
            if (node != null) {
                // Find the closest node that has a controller
                AbstractNode controllerNode = node;
                while (controllerNode != null && controllerNode.getController() == null) {
                    controllerNode = controllerNode.getParent();
                }
                if (controllerNode != null) {
                    AbstractController controller = controllerNode.getController();
                    // Controllers that are not dialog containers ignore the event without a log
                    // entry.
                    if (controller instanceof IDialogContainer) {
                        AlertDialog alertDialog = ((IDialogContainer) controller).getDialog();
                        if (alertDialog != null) {
                            try {
                                // A numeric wheel id such as "2" uses the int overload; a
                                // non-numeric one such as "a" falls back to the String overload.
                                alertDialog.interactWithWheel(Integer.parseInt(mWheelId), mAction);
                            } catch (NumberFormatException e) {
                                alertDialog.interactWithWheel(mWheelId, mAction);
                            }
                        } else {
                            Log.e("[CLIENT][CONTROLLER] Dialog is not showing");
                        }
                    }
                }

            } else {
                Log.e("[CLIENT][CONTROLLER] Unable to find node '", mIdRef, "'");
            }
        }
    }

    /**
     * Sends one key event to the focused node, through either its view or its controller.
     */
    private class Keystroke implements IEvent {

        KeyEvent mEvent;
        /**
         * Instantiate an object to simulate the user pressing the given key.
         * @param event is the key event to simulate on the focused node
         */
        Keystroke(KeyEvent event) {
            Log.v("public Keystroke(event='", event, "')");
            mEvent = event;
        }

        @Override
        public void dispatch() {
            // The target is whatever node has focus at dispatch time; no node id is stored.
            AbstractNode focusedNode = getApplication().getUserInterfaceNode().getFocusedNode();
            AbstractController controller = focusedNode.getController();
            // Action and menu nodes take keys straight from their controller and skip any view.
            if (focusedNode instanceof ActionNode || focusedNode instanceof MenuActionNode
                || focusedNode instanceof TopMenuCommandNode) {
                controller.sendKeyEvent(focusedNode, mEvent);
            } else if (focusedNode instanceof TableNode && controller instanceof TableController) {
                // Keys are typed into a table's filter only when the filter is expanded and the
                // event carries characters; plain key codes still go to the controller.
                if (((TableController) controller).isFilterExpanded()
                    && mEvent.getCharacters() != null) {
                    ((TableController) controller).typeInFilter(mEvent);
                } else {
                    controller.sendKeyEvent(focusedNode, mEvent);
                }
            } else {
                View view = controller.getView();

                if (view != null) {
                    // Function keys are not dispatched to a WebView but sent from the controller
                    boolean webViewHack = (view instanceof WebView)
                                          && (mEvent.getKeyCode() >= KeyEvent.KEYCODE_F1 && mEvent.getKeyCode() <= KeyEvent.KEYCODE_F12);

                    if (!webViewHack && view.isEnabled()) {

                        // KEYCODE_UNKNOWN marks a text event built by addTextKeystroke or
                        // constructSpecialKeyEvent.
                        if (mEvent.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                            // This is an unknown key
                            // Create an array of KeyEvent and dispatch each one of them 
                            String text = mEvent.getCharacters();
                            char[] charArray = text.toCharArray();
                            KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
                            // The virtual keyboard map turns each character into key down and up
                            // events, so "ab" becomes four events. It returns null when the text
                            // cannot be typed on that keyboard, and the original event is then
                            // sent whole.
                            KeyEvent[] events = keyCharacterMap.getEvents(charArray);
                            if (events != null) {
                                for (KeyEvent charEvent : events) {
                                    view.dispatchKeyEvent(charEvent);
                                }
                            } else {
                                view.dispatchKeyEvent(mEvent);
                            }
                        } else if (!view.dispatchKeyEvent(mEvent)) {
                            Log.w("Send key '" + KeyEvent.keyCodeToString(mEvent.getKeyCode()) + "' from the controller, not from the view");
                            controller.sendKeyEvent(focusedNode, mEvent);
                        }
                    } else {
                        // Reached for a disabled view or a function key aimed at a WebView.
                        Log.w("Send key '" + KeyEvent.keyCodeToString(mEvent.getKeyCode()) + "' from the controller, not from the view");
                        controller.sendKeyEvent(focusedNode, mEvent);
                    }
                }
            }

        }
    }

    /**
     * Instantiate an object to simulate the user waiting a given duration.
     */
    public static class Sleep implements IEvent {

        /**
         * Taken from the event's integer argument. dispatch does nothing, so any pause depends on
         * the code that reads getDuration.
         */
        int mDuration;

        public Sleep(int duration) {
            Log.v("public Sleep(duration='", duration, "')");
            mDuration = duration;
        }

        public void dispatch() {
        }

        public int getDuration() {
            return mDuration;
        }
    }

    // //////////////////////////////////////////////////////////////// //
    // Public entry points
    // //////////////////////////////////////////////////////////////// //

    /**
     * Entry point called from the QA server to feed the simulation of the given sequence of events.
     * @param args  The coded sequence of events to simulate, sent as a JSON array of objects
     * with the keys eventType, argument, supName, name and widgetType.
     */
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");
        // Counts queued events, not dispatched ones; the total is reported through returnValues.
        int result = 0;
        // Exactly one argument, the JSON text, is accepted; any other count raises the
        // one-argument error.
        if (args.length == 1) {
            try {
                String eventList = (String) args[0];
                JSONArray eventListJSON = new JSONArray(eventList);
                String eventType = null;
                JSONObject event = null;
                Application application = getApplication();
                for (int i = 0; i < eventListJSON.length(); i++) {
                		event = eventListJSON.getJSONObject(i);	
                		String originalEventType = event.getString("eventType");
                		// Splitting on non-word characters keeps only the leading word as the
                		// type. For example, "scroll:40" gives scroll and 40, and "keystroke"
                		// stays whole. The underscore counts as a word character and does not
                		// split.
                		String[] splittedEventType = originalEventType.split("\\W");
                		// Just to avoid any null pointer
                		if ( splittedEventType[0] != null ) {
	                    	// Upper-casing in Locale.US keeps matching independent of the device
	                    	// locale's case rules.
	                    	eventType = splittedEventType[0].toUpperCase(Locale.US);
	
	                    	if (eventType.equals("KEYSTROKE")) {
	                    		// A single KEYSTROKE entry can queue several events, so its count
	                    		// comes from parseKeySequence.
	                    		result += parseKeySequence(event.getString("argument"));
	                    	} else if (eventType.equals("1") || eventType.equals("2") || eventType.equals("3")) {
	                    		// The numeric type becomes the button number; supName is the sub
	                    		// id and name is the sub-part.
	                    		application.addQASendEvent(new MouseClick(event.getInt("argument"), event.getString("supName"),
	                    			Integer.parseInt(eventType), event.getString("name")));
	                    		result++;
	                    	} else if (eventType.equalsIgnoreCase("left")) {
	                    		// Since eventType is already upper-cased, "LEFT" always queues a
	                    		// click with button 1.
	                    		application.addQASendEvent(new MouseClick(event.getInt("argument"), event.getString("supName"),
	                    			eventType.equalsIgnoreCase("left") ? 1 : 2, event.getString("name")));
	                    		result++;
	                    	} else if (eventType.equals("WHEELUP") || eventType.equals("WHEELDOWN")) {
	                    		// For wheels, supName gives the sub id and name gives the wheel
	                    		// id.
	                    		application.addQASendEvent(new Wheel(event.getInt("argument"), event.getString("supName"),
	                    			event.getString("name"), eventType));
	                    		result++;
	                    	} else if (eventType.equals("SCROLL")) {
	                    		// SCROLL takes its value from the second word, so "SCROLL:40"
	                    		// scrolls to 40.
	                    		String scrollValue = splittedEventType[1];
	                    		application.addQASendEvent(new Scroll(event.getInt("argument"), scrollValue,
	                    			event.getString("supName"), event.getString("name"), eventType));
	                    		result++;
	                    	} else if (eventType.equals("SLEEP")) {
	                    		// The argument is the duration stored on the Sleep event.
	                    		application.addQASendEvent(new Sleep(event.getInt("argument")));
	                    		result++;
	                    	} else if (eventType.equals("WAIT")) {
	                    		application.addQASendEvent(new Wait(event.getInt("argument"), event.getString("widgetType"),
	                    			event.getString("name"), event.getString("supName")));
	                    		result++;
	                    	} else {
	                    		// Unknown types are logged and not counted.
	                    		Log.d("[CLIENT][CONTROLLER] QA: event not handled yet:  ", event);
	                    	}
                    	}
                    	else
                    	{
                    		Log.d("[CLIENT][CONTROLLER] EventType is null, skipping event ", event);

                    	}

                }

                StringBuilder msg = new StringBuilder();
                msg.append("QA: sendEvents");
                for (Object arg : args) {
                    msg.append(" ").append(arg);
                }
                Log.d(msg.toString());
                // Only reached when every entry parsed. A JSONException, such as a missing key,
                // raises an error instead, and events queued for earlier entries stay queued.
                returnValues(result);
            } catch (JSONException e) {
                raiseError(e.getMessage());
            }
        } else {
            throwIllegalArgumentException(AbstractFunctionCall.Arg.ONE);
        }
    }

    // //////////////////////////////////////////////////////////////// //

    /**
     * Parse and process a coded key sequence event.
     * @param keySequence representing a key or a list of keys: basic keys, special keys and modifiers.
     * @return Number of events simulated
     */
    private int parseKeySequence(String keySequence) {
        Log.v("private int parseKeySequence(keySequence='", keySequence, "')");
        String tmp = "";
        int result = 0;

        Log.d("[CLIENT][CONTROLLER] QA: generate key event: ", keySequence);
        Application application = getApplication();
        // Text before an opening '<' becomes a single text keystroke, each closing '>' queues one
        // special key when it yields an event, and text after the last one becomes a text keystroke too. Example:
        // "abc<Return>" queues the text "abc", then Enter, and returns 2.
        for (int i = 0; i < keySequence.length(); i++) {
            char current = keySequence.charAt(i);
            // Special keys are written as <key>
            if (current == '<') {
                // An opening '<' flushes pending text as one keystroke. For "ab<cd", "ab" is
                // queued here, and "cd" is queued after the loop as plain text because no '>'
                // follows, giving 2.
                result += addTextKeystroke(application, tmp);
                tmp = "";
            } else if (current == '>') {
                // A bracketed name that yields no event, such as "<Ctrl->", is dropped and not
                // counted.
                KeyEvent specialKeyEvent = constructSpecialKeyEvent(tmp);
                if (specialKeyEvent != null) {
                    application.addQASendEvent(new Keystroke(specialKeyEvent));
                    result++;
                }
            	tmp = "";
            }
            else {
                tmp += current;
            }
        }
        result += addTextKeystroke(application, tmp);
        return result;
    }

    /**
     * Queues non-empty text as one text keystroke.
     * @return Number of events queued, 0 or 1
     */
    private int addTextKeystroke(Application application, String text) {
        // Empty text queues nothing; "<Return>" reaches here with empty text at the '<'.
        if (text.equals("")) {
            return 0;
        }
        // The text becomes a KeyEvent with these characters and KEYCODE_UNKNOWN, which
        // Keystroke.dispatch splits into per-character events.
        application.addQASendEvent(new Keystroke(new KeyEvent(0, text, 0, 0)));
        return 1;
    }

    /**
     * helper function that generates the proper KeyEvent from a special event
     */
    private KeyEvent constructSpecialKeyEvent(String keySequence) {
        Log.v("private KeyEvent constructSpecialKeyEvent(keySequence='", keySequence, "')");
        // Names are compared in upper case, so "<return>" and "<Return>" both match RETURN.
        String upperKeySequence = keySequence.toUpperCase(Locale.US);
        KeyEvent result;
        if (upperKeySequence.contains("-") || upperKeySequence.contains("+")) {
            // For example, "Ctrl-S" splits into CTRL and S, which sets the control meta flag and
            // gives key code KEYCODE_S. If several non-modifier names appear, the last one wins.
            String[] splitSequence = upperKeySequence.split("[-+]");
            int metaKeys = 0;
            int keyCode = 0;

            for (String keyName : splitSequence) {
                if (keyName.equals("CTRL") || keyName.equals("CONTROL")) {
                    metaKeys |= KeyEvent.META_CTRL_ON;
                } else if (keyName.equals("SHIFT")) {
                    metaKeys |= KeyEvent.META_SHIFT_ON;
                } else if (keyName.equals("ALT")) {
                    metaKeys |= KeyEvent.META_ALT_ON;
                } else {
                    keyCode = stringToKeyCode(keyName);
                }
            }

            // A combination without a usable key, such as "CTRL+SHIFT", yields null.
            result = (keyCode != 0) ? new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, keyCode, 0, metaKeys) : null;
        } else {
            int key = stringToKeyCode(upperKeySequence);

            // An unrecognized single name becomes text: "<foo>" yields an unknown-key event
            // carrying "FOO", which Keystroke types character by character.
            if (key == 0) {
                result = new KeyEvent(0, upperKeySequence, 0, 0);
            } else {
                result = new KeyEvent(KeyEvent.ACTION_MULTIPLE, key);
            }
        }
        return result;
    }

    private int stringToKeyCode(String key) {
        Log.v("private int stringToKeyCode(key='", key, "')");
        int result;
        // The names below get explicit aliases. Any other upper-case name is looked up with a
        // "KEYCODE_" prefix, so "TAB" gives KEYCODE_TAB and "F5" gives KEYCODE_F5. An unrecognized
        // name gives 0, which is KEYCODE_UNKNOWN, and callers treat that as no key.
        if (key.equals("DOWN")) {
            result = KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (key.equals("LEFT")) {
            result = KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (key.equals("UP")) {
            result = KeyEvent.KEYCODE_DPAD_UP;
        } else if (key.equals("RIGHT")) {
            result = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (key.equals("BACKSPACE")) {
            result = KeyEvent.KEYCODE_DEL;
        } else if (key.equals("DELETE") || key.equals("DEL")) {
            result = KeyEvent.KEYCODE_FORWARD_DEL;
        } else if (key.equals("PAGEUP")) {
            result = KeyEvent.KEYCODE_PAGE_UP;
        } else if (key.equals("PAGEDOWN")) {
            result = KeyEvent.KEYCODE_PAGE_DOWN;
        } else if (key.equals("HOME")) {
            result = KeyEvent.KEYCODE_MOVE_HOME;
        } else if (key.equals("RETURN")) {
            result = KeyEvent.KEYCODE_ENTER;
        } else if (key.equals("ESC")) {
            result = KeyEvent.KEYCODE_ESCAPE;
        } else if (key.equals("END")) {
            result = KeyEvent.KEYCODE_MOVE_END;
        } else {
            result = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        }
        return result;
    }

    private Application getApplication() {
        // Looked up on each call, so a queued event uses the application that is current when it
        // dispatches.
        return ((AbstractClientActivity) getCurrentActivity()).getCurrentApplication();
    }

    private NodesManager getNodesManager() {
        return getApplication().getNodesManager();
    }
    
}
