/*
 * Models one page in the client's node tree, holding ten page attributes as typed fields, each
 * paired with a flag that says whether it was received. Attribute strings come in through
 * setAttribute, which parses them into the fields and sets the flags. getAttribute turns them back
 * into strings. Attributes outside the page's own set go to the parent class. onAdded creates a
 * controller unless the page sits in a navigator window, so getController can return null. The
 * page also serves as an action node, takes its size from its grid children and picks the form
 * field that gets focus first.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.PageController;
import com.torberex.gma.core.android.Log;

public final class PageNode extends AbstractNode implements IActionNode {

  /**
   * Returned as is by getAttributeTypes, so this one array is shared by every page and is not
   * copied per call.
   */
  private static final AttributeType[] mAttributeTypes = {
      AttributeType.ACTION,
      AttributeType.ACTION_ACTIVE,
      AttributeType.ACTION_ID_REF,
      AttributeType.COMMENT,
      AttributeType.HIDDEN,
      AttributeType.IMAGE,
      AttributeType.NAME,
      AttributeType.STYLE,
      AttributeType.TAG,
      AttributeType.TEXT
  };

  /**
   * These defaults stay in effect until setAttribute stores a value, and the getters return them
   * either way; check the matching hasAui flag to tell a default from a received value.
   */
  private String mAuiAction = "";
  private boolean mAuiActionActive = false;
  /**
   * -1 marks that no action reference was received, and getAttribute reports it as "-1".
   */
  private int mAuiActionIdRef = -1;
  private String mAuiComment = "";
  private Visibility mAuiHidden = Visibility.VISIBLE;
  private String mAuiImage = "";
  private String mAuiName = "";
  private String mAuiStyle = "";
  private String mAuiTag = "";
  private String mAuiText = "";

  /**
   * A flag turns true on the first setAttribute for its attribute, and nothing in this class sets
   * it back to false.
   */
  private boolean mHasAuiAction = false;
  private boolean mHasAuiActionActive = false;
  private boolean mHasAuiActionIdRef = false;
  private boolean mHasAuiComment = false;
  private boolean mHasAuiHidden = false;
  private boolean mHasAuiImage = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiStyle = false;
  private boolean mHasAuiTag = false;
  private boolean mHasAuiText = false;

  /**
   * Stays null until onAdded runs, and stays null for pages inside a navigator window.
   */
  private PageController mPageController;

  public PageNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);
    Log.v("public PageNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.PAGE;
  }

  @Override
  public AttributeType[] getAttributeTypes() {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(AttributeType attr) {
    // Page attributes are answered from the presence flags alone, so an attribute explicitly set
    // to its default value still counts as present.
    switch (attr) {
      case ACTION:
        return mHasAuiAction;
      case ACTION_ACTIVE:
        return mHasAuiActionActive;
      case ACTION_ID_REF:
        return mHasAuiActionIdRef;
      case COMMENT:
        return mHasAuiComment;
      case HIDDEN:
        return mHasAuiHidden;
      case IMAGE:
        return mHasAuiImage;
      case NAME:
        return mHasAuiName;
      case STYLE:
        return mHasAuiStyle;
      case TAG:
        return mHasAuiTag;
      case TEXT:
        return mHasAuiText;
      default:
        return super.hasAttribute(attr);
    }
  }

  @Override
  public final String getAttribute(AttributeType attr) {
    switch (attr) {
      case ACTION:
        return mAuiAction;
      case ACTION_ACTIVE:
        // Uses the same numeric form that setAttribute parses: a received "5" is stored as true
        // and read back as "1".
        return mAuiActionActive ? "1" : "0";
      case ACTION_ID_REF:
        return Integer.toString(mAuiActionIdRef);
      case COMMENT:
        return mAuiComment;
      case HIDDEN:
        return mAuiHidden.getDvmName();
      case IMAGE:
        return mAuiImage;
      case NAME:
        return mAuiName;
      case STYLE:
        return mAuiStyle;
      case TAG:
        return mAuiTag;
      case TEXT:
        return mAuiText;
      default:
        return super.getAttribute(attr);
    }
  }

  @Override
  public void setAttribute(AttributeType attr, String value) {
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
    switch (attr) {
      case ACTION:
        mAuiAction = value;
        mHasAuiAction = true;
        break;
      case ACTION_ACTIVE:
        // Any nonzero number means active. Text that is not a number, including an empty string,
        // makes parseInt throw before the field, the flag or the parent class is updated.
        mAuiActionActive = (Integer.parseInt(value) != 0);
        mHasAuiActionActive = true;
        break;
      case ACTION_ID_REF:
        // Same parse rule as above: a malformed number leaves the previous reference and its flag
        // untouched.
        mAuiActionIdRef = Integer.parseInt(value);
        mHasAuiActionIdRef = true;
        break;
      case COMMENT:
        mAuiComment = value;
        mHasAuiComment = true;
        break;
      case HIDDEN:
        mAuiHidden = Visibility.fromDvmName(value);
        mHasAuiHidden = true;
        break;
      case IMAGE:
        mAuiImage = value;
        mHasAuiImage = true;
        break;
      case NAME:
        mAuiName = value;
        mHasAuiName = true;
        break;
      case STYLE:
        mAuiStyle = value;
        mHasAuiStyle = true;
        break;
      case TAG:
        mAuiTag = value;
        mHasAuiTag = true;
        break;
      case TEXT:
        mAuiText = value;
        mHasAuiText = true;
        break;
      default:
        // NOP
        break;
    }
    // Runs for every attribute, page ones included, so the parent class always sees the value too.
    super.setAttribute(attr, value);
  }

  public final String getAuiAction() {
    return mAuiAction;
  }

  public final boolean isAuiActionActive() {
    return mAuiActionActive;
  }

  public final int getAuiActionIdRef() {
    return mAuiActionIdRef;
  }

  public final String getAuiComment() {
    return mAuiComment;
  }

  public final Visibility getAuiHidden() {
    return mAuiHidden;
  }

  public final String getAuiImage() {
    return mAuiImage;
  }

  public final String getAuiName() {
    return mAuiName;
  }

  public final String getAuiStyle() {
    return mAuiStyle;
  }

  public final String getAuiTag() {
    return mAuiTag;
  }

  public final String getAuiText() {
    return mAuiText;
  }

  public final boolean hasAuiAction() {
    return mHasAuiAction;
  }

  public final boolean hasAuiActionActive() {
    return mHasAuiActionActive;
  }

  public final boolean hasAuiActionIdRef() {
    return mHasAuiActionIdRef;
  }

  public final boolean hasAuiComment() {
    return mHasAuiComment;
  }

  public final boolean hasAuiHidden() {
    return mHasAuiHidden;
  }

  public final boolean hasAuiImage() {
    return mHasAuiImage;
  }

  public final boolean hasAuiName() {
    return mHasAuiName;
  }

  public final boolean hasAuiStyle() {
    return mHasAuiStyle;
  }

  public final boolean hasAuiTag() {
    return mHasAuiTag;
  }

  public final boolean hasAuiText() {
    return mHasAuiText;
  }

  @Override
  public final void onAdded() {
    Log.v("public void onAdded()");
    // Create a controller only if page is not in NAVIGATOR window
    WindowNode windowNode = getAncestor(WindowNode.class);
    // A page with no window ancestor at all also gets a controller.
    if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
      mPageController = new PageController(this);
    }
  }

  @Override
  public final PageController getController() {
    return mPageController;
  }

  @Override
  public boolean isActionActive() {
    return mAuiActionActive;
  }

  @Override
  public boolean hasActionName() {
    return mHasAuiAction;
  }

  @Override
  public boolean hasActionText() {
    // Pages report no separate action text, although getActionText still returns the raw action
    // string.
    return false;
  }

  @Override
  public String getActionName() {
    // Only the part up to the first dot is dropped, so "a.b.c" gives "b.c".
    int index = mAuiAction.indexOf(".");
    if (index != -1) {
      return mAuiAction.substring(index + 1); // "action.actionName"
    }
    else {
      return mAuiAction; // "actionName"
    }
  }

  @Override
  public String getQualifiedActionName() {
    // Returns the stored action string unchanged, unlike getActionName, which drops everything up
    // to the first dot.
    return mAuiAction;
  }

  @Override
  public String getActionText() {
    return mAuiAction;
  }

  /**
   * The width is the largest child width, but the unit comes from the last child visited, and
   * values are not converted between units. For children of width 10 and 4 in that order, the
   * result is 10 in the second child's unit. A page with no grid children gives 0 characters.
   */
  public SizeAttribute getWidth() {
    int maxValue = 0;
    SizeAttribute.Unit unit = SizeAttribute.Unit.CHARACTER;
    for (AbstractGridLayoutableNode child : getChildren(AbstractGridLayoutableNode.class)) {
      SizeAttribute width = child.getWidth();
      maxValue = Math.max(maxValue, width.getValue());
      unit = width.getUnit();
    }
    return new SizeAttribute(maxValue, unit);
  }

  /**
   * Follows the same rule as getWidth: the maximum value, with the unit taken from the last child.
   */
  public SizeAttribute getHeight() {
    int maxValue = 0;
    SizeAttribute.Unit unit = SizeAttribute.Unit.CHARACTER;
    for (AbstractGridLayoutableNode child : getChildren(AbstractGridLayoutableNode.class)) {
      SizeAttribute height = child.getHeight();
      maxValue = Math.max(maxValue, height.getValue());
      unit = height.getUnit();
    }
    return new SizeAttribute(maxValue, unit);
  }

  /**
   * Returns page's first form field for focus.
   */
  public FormFieldNode getFirstTabIndexFocusableNode() {

    // A tab index of 0 means the field is not focusable. Among the nonzero indexes the smallest
    // wins, and negative indexes count too. The strict less-than keeps the first field found on
    // ties, so indexes 0, 3, 2, 2 select the first field with 2. If no field qualifies, the method
    // returns null.
    FormFieldNode minTabIndexFormField = null;
    boolean isTabIndexFocusable;

    //  iterates over all fields
    for (FormFieldNode formFieldNode : getChildrenRecursively(FormFieldNode.class)) {

      //  check for valid Tab Index
      isTabIndexFocusable = (formFieldNode.getAuiTabIndex() != 0);

      //  search for the first field with a tab index
      if (minTabIndexFormField == null &&
              isTabIndexFocusable) {
        minTabIndexFormField = formFieldNode;
      }
      else if (minTabIndexFormField != null &&
              isTabIndexFocusable &&
              formFieldNode.getAuiTabIndex() < minTabIndexFormField.getAuiTabIndex()) {
        minTabIndexFormField = formFieldNode;
      }
    }

    return minTabIndexFormField;
  }
}
