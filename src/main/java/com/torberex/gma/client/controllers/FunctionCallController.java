/*
 * Runs front calls, which are named functions grouped in modules that the application asks the
 * client to execute, each implemented by an IFunctionCall class found by scanning the APK. setup
 * fills a static registry that maps lower-cased module and function names to no-argument
 * constructors, and it also collects Cordova plugin classes by simple name. Each controller then,
 * on the DVM input handler, instantiates the requested function, converts its parameter nodes to
 * Java values and invokes it, and results and errors flow back through the Callback. After the
 * activity is recreated, a flag in the saved state makes the controller rebuild the call, restore
 * its state and fetch a pending activity result instead of invoking it again.
 */
package com.torberex.gma.client.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.IActivityResultListener;
import com.torberex.gma.client.controllers.functioncalls.cordova.EmbeddedCordovaPlugins;
import com.torberex.gma.client.model.FunctionCallNode;
import com.torberex.gma.client.model.FunctionCallParameterNode;
import com.torberex.gma.client.userevents.FunctionCallEvent;
import com.torberex.gma.cordova.EmbeddedCordovaPlugin;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.MultiDexHelper;
import com.torberex.gma.extension.v1.IClientHandler;
import com.torberex.gma.extension.v1.IFunctionCall;
import com.torberex.gma.extension.v1.IFunctionCallController;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionCallController extends AbstractController implements IFunctionCallController, IActivityResultListener {

  /**
   * Maps module name to function name to constructor, both keys lower-cased; setup writes it and
   * getFunctionCall reads it.
   */
  @NonNull
  private static final HashMap<String, HashMap<String, Constructor>> FUNCTIONS = new HashMap<>();
  /**
   * Concrete CordovaPlugin classes seen during the scan, keyed by simple class name as written; a
   * later class with the same simple name replaces an earlier one.
   */
  @NonNull
  private static final HashMap<String, Class<?>> CORDOVA_PLUGINS = new HashMap<>();
  /**
   * Bundle key whose presence marks that a call was running when the state was saved.
   */
  private static final String CALL_IN_PROGRESS = "CALL_IN_PROGRESS";
  @NonNull
  private final FunctionCallController.Callback mCallback;
  @NonNull
  private FunctionCallNode mFunctionCall;
  /**
   * Set either when the call is invoked or by onRestoreInstanceState; whether it is non-null when
   * the posted runnable runs is what selects the restore path.
   */
  @Nullable
  private IFunctionCall mCurrentCall = null;
  /**
   * Bundle kept from onRestoreInstanceState so the posted runnable can hand it to the rebuilt
   * call.
   */
  @Nullable
  private Bundle mSavedState = null;

  public FunctionCallController(@NonNull final FunctionCallNode functionCall, @NonNull final Callback callback) {
    super(functionCall);
    Log.v("public FunctionCallController(functionCall='", functionCall, "')");
    mFunctionCall = functionCall;
    mCallback = callback;
    // The check below reads mCurrentCall when the runnable runs, not at construction, so an
    // onRestoreInstanceState that sets it first switches the controller to the restore path.
    functionCall.getApplication().getDvmInputHandler().post(new Runnable() {
      @Override
      public void run() {
        if (null == mCurrentCall) {
          Pair<IFunctionCall, FunctionCallEvent.Status> lookup = getFunctionCall();
          // A non-null status means the lookup failed (unknown module, unknown function or failed
          // instantiation); the null call is passed to the callback with that status and nothing
          // is invoked.
          if (lookup.second != null) {
            mCallback.onReturnValue(lookup.first, lookup.second);
            return;
          }
          try {
            mCurrentCall = lookup.first;
            mCurrentCall.invoke(parseArgs(mFunctionCall));
          }
          catch (IllegalArgumentException e) {
            String msg = "Wrong number of arguments for the '" + mFunctionCall.getAuiName() + "' front call: " + e.getMessage();
            Log.e(msg);
            Log.e(e);
            raiseStackError(mCurrentCall, msg);
            return;
          }
          catch (Exception e) {
            final String msg = "Unable to invoke the '" + mFunctionCall.getAuiName() + "' front call : " + e.getMessage();
            Log.e(msg);
            Log.e(e);
            raiseError(mCurrentCall, e.getMessage());
            return;
          }
        }
        else {
          // Restore path: the rebuilt call gets its saved bundle, then the activity is asked for
          // any pending activity result, with this controller as the listener.
          mCurrentCall.onRestoreInstanceState(mSavedState);
          mFunctionCall.getApplication().getActivity().fetchPendingActivityResult(FunctionCallController.this);
        }
      }
    });
  }

  /**
   * Returns at once if any function is already registered, so later calls do not rescan; a scan
   * that registered no front calls is repeated on the next call.
   */
  public static void setup(@NonNull final Context context, @NonNull final ApplicationInfo appInfo) {
    Log.v("public void setup(appInfo='", appInfo, "')");
    try {
      if (!FUNCTIONS.isEmpty()) {
        return;
      }
      // An IOException while listing the classes ends the whole scan with one log line; failures
      // for single classes below are logged and skipped without stopping the loop.
      for (String className : MultiDexHelper.getAllClasses(context, appInfo)) {
        boolean isGmaInternalFrontCall =
          className.startsWith("com.torberex.gma.client.controllers.functioncalls.") || className.startsWith("com.torberex.gma.cordova");
        // android, androidx and com.torberex classes are skipped, except the two internal prefixes
        // above.
        if (!isGmaInternalFrontCall && (className.startsWith("android.") || className.startsWith("androidx.") ||
            className.startsWith("com.torberex."))
        ) {
          continue;
        }
        try {
          Class<?> clazz = Class.forName(className);
          // Anything that is not a public, concrete IFunctionCall is not registered as a front
          // call, but a concrete CordovaPlugin subclass is still recorded, even when it is not
          // public.
          if (!Modifier.isPublic(clazz.getModifiers())
              || Modifier.isAbstract(clazz.getModifiers())
              || !IFunctionCall.class.isAssignableFrom(clazz)) {
            //Classes that are not front calls may still be Cordova plugins
            if (!Modifier.isAbstract(clazz.getModifiers()) && CordovaPlugin.class.isAssignableFrom(clazz)) {
              CORDOVA_PLUGINS.put(clazz.getSimpleName(), clazz);
            }
            continue;
          }
          try {
            Constructor constructor = clazz.getConstructor();
            if (!Modifier.isPublic(constructor.getModifiers())) {
              Log.e("[CLIENT][CONTROLLER] No public constructor without arguments for '", className, "'");
              continue;
            }
            // A class name with no dot is never registered.
            int classNameStart = className.lastIndexOf('.');
            if (classNameStart != -1) {
              int packageNameStart = 0;
              // Internal front calls use only their last package segment as module name.
              // "com.torberex.gma.client.controllers.functioncalls.mymod.MyCall" gives module
              // "mymod" and function "mycall". An outside "a.b.MyCall" keeps the full package:
              // module "a.b", function "mycall".
              if (isGmaInternalFrontCall) {
                // Searching back from just before the last dot finds the dot before the last
                // package segment, and adding one starts the module name right after it.
                packageNameStart = className.lastIndexOf('.', classNameStart - 1) + 1;
              }
              String packageName = className.substring(packageNameStart, classNameStart).toLowerCase(Locale.US);
              String funcName = className.substring(classNameStart + 1).toLowerCase(Locale.US);
              HashMap<String, Constructor> pkg = FUNCTIONS.get(packageName);
              if (null == pkg) {
                pkg = new HashMap<>();
                FUNCTIONS.put(packageName, pkg);
              }
              // A later class with the same module and function name overwrites the constructor
              // registered earlier.
              pkg.put(funcName, constructor);
            }
          }
          catch (NoSuchMethodException e) {
            Log.e("[CLIENT][CONTROLLER] Unable to find a constructor without arguments for '", className, "'");
          }
        }
        catch (ClassNotFoundException e) {
          Log.e("[CLIENT][CONTROLLER] unable to load the class corresponding to '", className, "'");
        }
        catch (NoClassDefFoundError e) {
          Log.w("[CLIENT][CONTROLLER] no class defined corresponding to '", className, "'");
        }
      }
    }
    catch (IOException e) {
      Log.e("[CLIENT][CONTROLLER] Unable to open the current APK to search front-call");
    }
  }

  @NonNull
  private Object[] parseArgs(@NonNull final FunctionCallNode functionCall) {
    Log.v("private parseArgs(functionCall='", functionCall, "')");
    // The array is sized by all children but filled only from parameter children in order, so if
    // the node has children of other types the trailing slots stay null.
    Object[] args = new Object[functionCall.getChildCount()];
    int i = 0;
    for (FunctionCallParameterNode param : functionCall.getChildren(FunctionCallParameterNode.class)) {
      // An IsNull value of 1 yields a null argument whatever the declared data type.
      if (param.getAuiIsNull() == 1) {
        args[i] = null;
      }
      else if (param.getAuiDataType().equals("INTEGER") || param.getAuiDataType().equals("SMALLINT")) {
        try {
          args[i] = Integer.valueOf(param.getAuiValue());
        }
        catch (NumberFormatException e) {
          Log.e("[CLIENT][CONTROLLER] Parameter [" + param.getAuiValue() + "] cannot be parsed as an Integer: " + e.getMessage());
          args[i] = param.getAuiValue();
          Log.i("Falling back to integer for [" + param.getAuiValue() + "] ");
        }
      }
      else if (param.getAuiDataType().equals("FLOAT") || param.getAuiDataType().equals("DOUBLE")) {
        try {
          args[i] = Double.valueOf(param.getAuiValue());
        }
        catch (NumberFormatException e) {
          Log.e("[CLIENT][CONTROLLER] Parameter [" + param.getAuiValue() + "] cannot be parsed as a Double: " + e.getMessage());
          args[i] = param.getAuiValue();
          Log.i("Falling back to integer for [" + param.getAuiValue() + "] ");
        }
      }
      else if (param.getAuiDataType().equals("RECORD")) {
        try {
          args[i] = new JSONObject(param.getAuiValue());
        }
        catch (JSONException e) {
          Log.e("[CLIENT][CONTROLLER] Parameter [" + param.getAuiValue() + "] cannot be parsed as a JSONObject: " + e.getMessage());
          args[i] = param.getAuiValue();
          Log.i("Falling back to json object for [" + param.getAuiValue() + "] ");
        }
      }
      else if (param.getAuiDataType().contains("ARRAY")) {
        try {
          args[i] = new JSONArray(param.getAuiValue());
        }
        catch (JSONException e) {
          Log.e("[CLIENT][CONTROLLER] Parameter [" + param.getAuiValue() + "] cannot be parsed as a JSONArray: " + e.getMessage());
          args[i] = param.getAuiValue();
          Log.i("Falling back to json array for [" + param.getAuiValue() + "] ");
        }
      }
      else {
        args[i] = param.getAuiValue();
      }
      i++;
    }
    return args;
  }

  @NonNull
  @Override
  public FunctionCallNode getNode() {
    return mFunctionCall;
  }

  /**
   * Both lookup levels use lower-cased names, matching how setup stored them, so module "MyMod"
   * and function "MyCall" find mymod/mycall. Exactly one side of the pair is non-null: either a
   * new instance already wired to this controller, or a failure status.
   */
  @NonNull
  private Pair<IFunctionCall, FunctionCallEvent.Status> getFunctionCall() {
    final String moduleName = mFunctionCall.getAuiModuleName().toLowerCase(Locale.US);
    HashMap<String, Constructor> module = FUNCTIONS.get(moduleName);
    if (null == module) {
      return new Pair<>(null, FunctionCallEvent.Status.UNKNOWN_MODULE);
    }
    final String functionName = mFunctionCall.getAuiName().toLowerCase(Locale.US);
    Constructor constructor = module.get(functionName);
    if (null == constructor) {
      return new Pair<>(null, FunctionCallEvent.Status.UNKNOWN_FUNCTION);
    }
    try {
      final IFunctionCall function = (IFunctionCall) constructor.newInstance();
      function.setFunctionCallController(this);
      return new Pair<>(function, null);
    }
    catch (InstantiationException e) {
      // Instantiation failures are logged and then reported below as UNKNOWN_FUNCTION, the same
      // status as a missing name.
      Log.e("[CLIENT][CONTROLLER] Unable to instantiate the front-call '", moduleName, ".", functionName, "'", e);
    }
    catch (IllegalAccessException e) {
      Log.e("[CLIENT][CONTROLLER] Unable to instantiate the front-call '", moduleName, ".", functionName, "'", e);
    }
    catch (InvocationTargetException e) {
      Log.e("[CLIENT][CONTROLLER] Unable to instantiate the front-call '", moduleName, ".", functionName, "'", e);
    }
    return new Pair<>(null, FunctionCallEvent.Status.UNKNOWN_FUNCTION);
  }

  @Override
  public void onSaveInstanceState(@NonNull final Bundle state) {
    Log.v("public void onSaveInstanceState(state='", state, "')");
    // State is saved only while a call is running; the flag lets a restore be told apart from a
    // fresh start, and the call writes its own state into the same bundle.
    if (mCurrentCall != null) {
      state.putBoolean(CALL_IN_PROGRESS, true);
      mCurrentCall.onSaveInstanceState(state);
    }
  }

  @Override
  public void onRestoreInstanceState(@NonNull final Bundle state) {
    Log.v("public void onRestoreInstanceState(state='", state, "')");
    // A fresh instance is built from the node's module and function names, and its state is
    // applied later by the posted runnable; if the lookup fails this leaves mCurrentCall null, so
    // the runnable invokes a new call.
    if (state.getBoolean(CALL_IN_PROGRESS, false)) {
      mCurrentCall = getFunctionCall().first;
      mSavedState = state;
    }
  }

  @Override
  public void returnValues(@NonNull final IFunctionCall functionCall, @NonNull final Object... values) {
    Log.v("public void returnValues(functionCall='", functionCall, "', values='", values, "')");
    mCallback.onReturnValue(functionCall, FunctionCallEvent.Status.SUCCESS, values);
  }

  @Override
  public void raiseError(@NonNull final IFunctionCall functionCall, @NonNull final String message) {
    Log.v("public void raiseError(functionCall='", functionCall, "', message='", message, "')");
    mCallback.onRaiseError(functionCall, message);
  }

  /**
   * Stack errors go through onReturnValue with STACK_ERROR and the message as the only value,
   * unlike raiseError, which uses onRaiseError.
   */
  private void raiseStackError(@NonNull final IFunctionCall functionCall, @NonNull final String message) {
    Log.v("private void raiseStackError(functionCall='", functionCall, "', message='", message, "')");
    mCallback.onReturnValue(functionCall, FunctionCallEvent.Status.STACK_ERROR, message);
  }

  @Override
  public void startActivity(@NonNull final IFunctionCall functionCall, @NonNull final Intent intent) {
    Log.v("public void startActivity(functionCall='", functionCall, "', intent='", intent, "')");
    mFunctionCall.getApplication().getActivity().startActivity(intent);
  }

  @Override
  public void startActivityForResult(@NonNull final IFunctionCall functionCall, @NonNull final Intent intent) {
    Log.v("public void startActivityForResult(functionCall='", functionCall, "', intent='", intent, "')");
    // Passes this controller as the result listener; either onActivityResult overload below
    // forwards to the current call only while one exists.
    mFunctionCall.getApplication().getActivity().startActivityForResult(intent, this);
  }

  @Override
  public void startActivityForResult(@NonNull final IFunctionCall functionCall, @NonNull final Intent intent, int requestCode) {
    Log.v("public void startActivityForResult(functionCall='", functionCall, "', intent='", intent, "', requestCode='", requestCode, "')");
    mFunctionCall.getApplication().getActivity().startActivityForResult(intent, requestCode, this);
  }

  @NonNull
  @Override
  public Activity getCurrentActivity() {
    return mFunctionCall.getApplication().getActivity();
  }

  @NonNull
  @Override
  public IClientHandler getClientHandler() {
    return mFunctionCall.getApplication().getClientHandler();
  }

  @Override
  public void onActivityResult(int resultCode, @Nullable Intent data) {
    Log.v("public void onActivityResult(resultCode='", resultCode, "', intent='", data, "')");
    // A result that arrives with no current call is dropped.
    if (mCurrentCall != null) {
      mCurrentCall.onActivityResult(resultCode, data);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.v("public void onActivityResult(requestCode='", requestCode, "', resultCode='", resultCode, "', intent='", data, "')");
    if (mCurrentCall != null) {
      mCurrentCall.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Nullable
  public PluginManager getPluginManager(@Nullable final String moduleName) {
    CordovaManager cordovaManager = getApplication().getCordovaManager();
    Map<String, PluginManager> pluginManagers = cordovaManager.getRunningPluginManagers();

    for (Map.Entry<String, PluginManager> entry : pluginManagers.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(moduleName)) {
        return entry.getValue();
      }
    }

    return null;
  }

  @Nullable
  public PluginEntry getCordovaPlugin(@Nullable final String moduleName) throws IllegalAccessException, InstantiationException, ClassNotFoundException {

    EmbeddedCordovaPlugin embeddedCordovaPlugin = EmbeddedCordovaPlugins.getCordovaPluginFromName(moduleName);

    if (embeddedCordovaPlugin != null) {
      Class<?> cordovaPluginClazz = Class.forName(embeddedCordovaPlugin.getAndroidPackage());
      CordovaPlugin cordovaPlugin = (CordovaPlugin) cordovaPluginClazz.newInstance();

      return new PluginEntry(moduleName, cordovaPlugin);
    }

    for (Map.Entry<String, Class<?>> entry : CORDOVA_PLUGINS.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(moduleName)) {
        CordovaPlugin cordovaPlugin = (CordovaPlugin) entry.getValue().newInstance();
        return new PluginEntry(moduleName, cordovaPlugin);
      }
    }
    return null;
  }

  /**
   * Receives every outcome of a call: return values and the lookup or stack-error statuses through
   * onReturnValue, and raised errors through onRaiseError.
   */
  public interface Callback {

    void onReturnValue(@NonNull final IFunctionCall functionCall, @NonNull final FunctionCallEvent.Status status,
                       @NonNull final Object... values);

    void onRaiseError(@NonNull final IFunctionCall functionCall, @NonNull final String errorMessage);

  }
}
