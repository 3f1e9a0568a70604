/*
 * Holds the attributes of a horizontal or vertical layout box and picks the controller that
 * renders it. Each supported attribute has a value field with a default and a flag that turns true
 * only once setAttribute receives that attribute. getAttribute turns the values back into strings
 * and hasAttribute reports the flags; unlisted attributes go to the superclass. When the box is
 * added to the tree, onAdded creates a split-view, stacked or generic controller unless the box
 * sits in a navigator window. Width and height are computed from the children: summed along the
 * box's own axis and maximised across it.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.BoxGeneroController;
import com.torberex.gma.client.controllers.BoxSplitViewController;
import com.torberex.gma.client.controllers.BoxStackedController;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BoxNode extends AbstractGridLayoutableNode {
  private static final String SPLIT_VIEW_RENDERING = "splitViewRendering";
  /**
   * The attributes this node stores itself; getAttributeTypes returns this same shared array, so
   * callers must not modify it.
   */
  private static final AttributeType[] mAttributeTypes = {AttributeType.COMMENT, AttributeType.FONT_PITCH, AttributeType.GRID_HEIGHT, AttributeType.GRID_WIDTH, AttributeType.HEIGHT, AttributeType.HIDDEN, AttributeType.NAME, AttributeType.POS_X, AttributeType.POS_Y, AttributeType.SAMPLE, AttributeType.SPLITTER, AttributeType.STYLE, AttributeType.TAG, AttributeType.TEXT, AttributeType.WIDTH,};
  private String mAuiComment;
  private AbstractNode.FontPitch mAuiFontPitch;
  private int mAuiGridHeight;
  private int mAuiGridWidth;
  private SizeAttribute mAuiHeight;
  private AbstractNode.Visibility mAuiHidden;
  private String mAuiName;
  private int mAuiPosX;
  private int mAuiPosY;
  private String mAuiSample;
  private boolean mAuiSplitter;
  private String mAuiStyle;
  private String mAuiTag;
  private String mAuiText;
  private SizeAttribute mAuiWidth;
  /**
   * Each mHas flag is set only by setAttribute, so a false flag means the matching value is still
   * the constructor default.
   */
  private boolean mHasAuiComment;
  private boolean mHasAuiFontPitch;
  private boolean mHasAuiGridHeight;
  private boolean mHasAuiGridWidth;
  private boolean mHasAuiHeight;
  private boolean mHasAuiHidden;
  private boolean mHasAuiName;
  private boolean mHasAuiPosX;
  private boolean mHasAuiPosY;
  private boolean mHasAuiSample;
  private boolean mHasAuiSplitter;
  private boolean mHasAuiStyle;
  private boolean mHasAuiTag;
  private boolean mHasAuiText;
  private boolean mHasAuiWidth;
  /**
   * Chosen once by the constructor; it decides both the reported node type and which axis getWidth
   * and getHeight sum along.
   */
  private AbstractNode.Orientation mOrientation;
  /**
   * Null until createController runs, and replaced by a new controller on every call.
   */
  private AbstractController mController;

  /**
   * Defaults are a 1x1 grid cell at position 0,0, empty strings, default font pitch, visible, no
   * splitter and default sizes. None of these is marked as present.
   */
  public BoxNode(Application app, int idRef, AbstractNode parent, AbstractNode.Orientation orientation) {
    super(app, idRef, parent);
    mAuiComment = "";
    mAuiFontPitch = AbstractNode.FontPitch.DEFAULT;
    mAuiGridHeight = 1;
    mAuiGridWidth = 1;
    mAuiHeight = new SizeAttribute();
    mAuiHidden = AbstractNode.Visibility.VISIBLE;
    mAuiName = "";
    mAuiPosX = 0;
    mAuiPosY = 0;
    mAuiSample = "";
    mAuiSplitter = false;
    mAuiStyle = "";
    mAuiTag = "";
    mAuiText = "";
    mAuiWidth = new SizeAttribute();
    mHasAuiComment = false;
    mHasAuiFontPitch = false;
    mHasAuiGridHeight = false;
    mHasAuiGridWidth = false;
    mHasAuiHeight = false;
    mHasAuiHidden = false;
    mHasAuiName = false;
    mHasAuiPosX = false;
    mHasAuiPosY = false;
    mHasAuiSample = false;
    mHasAuiSplitter = false;
    mHasAuiStyle = false;
    mHasAuiTag = false;
    mHasAuiText = false;
    mHasAuiWidth = false;
    mOrientation = null;
    Log.v(new Object[]{"public BoxNode(app=\'", app, "\', idRef=\'", Integer.valueOf(idRef), "\', parent=\'", parent, "\', orientation=\'", orientation, "\')"});
    mOrientation = orientation;
  }

  public final NodeType getType() {
    // Any orientation other than VERTICAL, including null, is reported as H_BOX.
    if (getOrientation() == AbstractNode.Orientation.VERTICAL) {
      return NodeType.V_BOX;
    } else {
      return NodeType.H_BOX;
    }
  }

  public AttributeType[] getAttributeTypes() {
    return mAttributeTypes;
  }

  public final boolean hasAttribute(AttributeType attr) {
    boolean ret;
    switch (attr) {
      case COMMENT:
        ret = mHasAuiComment;
        break;
      case FONT_PITCH:
        ret = mHasAuiFontPitch;
        break;
      case GRID_HEIGHT:
        ret = mHasAuiGridHeight;
        break;
      case GRID_WIDTH:
        ret = mHasAuiGridWidth;
        break;
      case HEIGHT:
        ret = mHasAuiHeight;
        break;
      case HIDDEN:
        ret = mHasAuiHidden;
        break;
      case NAME:
        ret = mHasAuiName;
        break;
      case POS_X:
        ret = mHasAuiPosX;
        break;
      case POS_Y:
        ret = mHasAuiPosY;
        break;
      case SAMPLE:
        ret = mHasAuiSample;
        break;
      case SPLITTER:
        ret = mHasAuiSplitter;
        break;
      case STYLE:
        ret = mHasAuiStyle;
        break;
      case TAG:
        ret = mHasAuiTag;
        break;
      case TEXT:
        ret = mHasAuiText;
        break;
      case WIDTH:
        ret = mHasAuiWidth;
        break;
      default:
        // Attributes outside this node's list are answered by the superclass.
        ret = super.hasAttribute(attr);
    }
    return ret;
  }

  public final String getAttribute(AttributeType attr) {
    String ret;
    switch (attr) {
      case COMMENT:
        ret = mAuiComment;
        break;
      case FONT_PITCH:
        ret = mAuiFontPitch.getDvmName();
        break;
      case GRID_HEIGHT:
        ret = Integer.toString(mAuiGridHeight);
        break;
      case GRID_WIDTH:
        ret = Integer.toString(mAuiGridWidth);
        break;
      case HEIGHT:
        ret = mAuiHeight.toString();
        break;
      case HIDDEN:
        ret = mAuiHidden.getDvmName();
        break;
      case NAME:
        ret = mAuiName;
        break;
      case POS_X:
        ret = Integer.toString(mAuiPosX);
        break;
      case POS_Y:
        ret = Integer.toString(mAuiPosY);
        break;
      case SAMPLE:
        ret = mAuiSample;
        break;
      case SPLITTER:
        // The splitter flag is written as "1" or "0", matching what setAttribute parses.
        ret = (mAuiSplitter ? "1": "0");
        break;
      case STYLE:
        ret = mAuiStyle;
        break;
      case TAG:
        ret = mAuiTag;
        break;
      case TEXT:
        ret = mAuiText;
        break;
      case WIDTH:
        ret = mAuiWidth.toString();
        break;
      default:
        // Attributes outside this node's list are answered by the superclass.
        ret = super.getAttribute(attr);
    }
    return ret;
  }

  public void setAttribute(AttributeType attr, String value) {
    // A numeric attribute with non-numeric text makes Integer.parseInt throw before the field is
    // assigned. In that case neither the value nor its flag changes, and the superclass call below
    // is skipped.
    Log.v(new Object[]{"public void setAttribute(attr=\'", attr, "\', value=\'", value, "\')"});
    switch (attr) {
      case COMMENT:
        mAuiComment = value;
        mHasAuiComment = true;
        break;
      case FONT_PITCH:
        mAuiFontPitch = AbstractNode.FontPitch.fromDvmName(value);
        mHasAuiFontPitch = true;
        break;
      case GRID_HEIGHT:
        mAuiGridHeight = Integer.parseInt(value);
        mHasAuiGridHeight = true;
        break;
      case GRID_WIDTH:
        mAuiGridWidth = Integer.parseInt(value);
        mHasAuiGridWidth = true;
        break;
      case HEIGHT:
        mAuiHeight = new SizeAttribute(value);
        mHasAuiHeight = true;
        break;
      case HIDDEN:
        mAuiHidden = AbstractNode.Visibility.fromDvmName(value);
        mHasAuiHidden = true;
        break;
      case NAME:
        mAuiName = value;
        mHasAuiName = true;
        break;
      case POS_X:
        mAuiPosX = Integer.parseInt(value);
        mHasAuiPosX = true;
        break;
      case POS_Y:
        mAuiPosY = Integer.parseInt(value);
        mHasAuiPosY = true;
        break;
      case SAMPLE:
        mAuiSample = value;
        mHasAuiSample = true;
        break;
      case SPLITTER:
        // Any non-zero integer turns the splitter on; for example "2" is stored as true and later
        // read back as "1".
        mAuiSplitter = Integer.parseInt(value) != 0;
        mHasAuiSplitter = true;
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
      case WIDTH:
        mAuiWidth = new SizeAttribute(value);
        mHasAuiWidth = true;
        break;
      default:
        break;
    }
    // The superclass sees every attribute, including the ones handled above, so it can keep shared
    // state in step.
    super.setAttribute(attr, value);
  }

  public final String getAuiComment() {
    return mAuiComment;
  }

  public final FontPitch getAuiFontPitch() {
    return mAuiFontPitch;
  }

  public final int getAuiGridHeight() {
    return mAuiGridHeight;
  }

  public final int getAuiGridWidth() {
    return mAuiGridWidth;
  }

  public final SizeAttribute getAuiHeight() {
    return mAuiHeight;
  }

  public final AbstractNode.Visibility getAuiHidden() {
    return mAuiHidden;
  }

  public final String getAuiName() {
    return mAuiName;
  }

  public final int getAuiPosX() {
    return mAuiPosX;
  }

  public final int getAuiPosY() {
    return mAuiPosY;
  }

  public final String getAuiSample() {
    return mAuiSample;
  }

  public final boolean isAuiSplitter() {
    return mAuiSplitter;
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

  public final SizeAttribute getAuiWidth() {
    return mAuiWidth;
  }

  public final boolean hasAuiComment() {
    return mHasAuiComment;
  }

  public final boolean hasAuiFontPitch() {
    return mHasAuiFontPitch;
  }

  public final boolean hasAuiGridHeight() {
    return mHasAuiGridHeight;
  }

  public final boolean hasAuiGridWidth() {
    return mHasAuiGridWidth;
  }

  public final boolean hasAuiHeight() {
    return mHasAuiHeight;
  }

  public final boolean hasAuiHidden() {
    return mHasAuiHidden;
  }

  public final boolean hasAuiName() {
    return mHasAuiName;
  }

  public final boolean hasAuiPosX() {
    return mHasAuiPosX;
  }

  public final boolean hasAuiPosY() {
    return mHasAuiPosY;
  }

  public final boolean hasAuiSample() {
    return mHasAuiSample;
  }

  public final boolean hasAuiSplitter() {
    return mHasAuiSplitter;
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

  public final boolean hasAuiWidth() {
    return mHasAuiWidth;
  }

  public final Orientation getOrientation() {
    return mOrientation;
  }

  /**
   * The tests run in a fixed order: split view wins over stacked layout, and the generic
   * controller is the fallback. Both parameters are ignored here, so onAdded can pass nulls.
   */
  public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
    Log.v(new Object[]{"public AbstractController createController(valueContainerNode=\'", valueContainerNode, "\', valueNode=\'", valueNode, "\')"});
    if (isSplitView()) {
      mController = new BoxSplitViewController(this);
    } else if (isInStackedLayout()) {
      mController = new BoxStackedController(this);
    } else {
      mController = new BoxGeneroController(this);
    }
    return mController;
  }

  public final void onAdded() {
    Log.v(new Object[]{"public void onAdded()"});
    WindowNode windowNode = getAncestor(WindowNode.class);
    // Inside a navigator window no controller is created, so getController keeps returning null
    // for this box.
    if (windowNode != null && windowNode.getAuiWindowType() == AbstractNode.WindowType.NAVIGATOR) {
      return;
    }
    createController(null, null);
  }

  public AbstractController getController() {
    return mController;
  }

  public boolean canTakeFullScreen() {
    Log.v(new Object[]{"public boolean canTakeFullScreen()"});
    // Only a split-view box can take the full screen, so this answer changes if the style,
    // orientation or child count changes.
    return isSplitView();
  }

  public boolean isSingleLayoutableNode() {
    // Collects the grid-layoutable nodes that fillTypeNodesToTargetNode finds from this box up to
    // a FormNode. The result is true only if exactly one node is found and that node is this box.
    ArrayList<AbstractNode> inflatableNodes = new ArrayList<AbstractNode>();
    fillTypeNodesToTargetNode(null, this, AbstractGridLayoutableNode.class, FormNode.class, inflatableNodes);
    return inflatableNodes.size() == 1 && inflatableNodes.get(0) == this;
  }

  // A horizontal box styled with splitViewRendering="yes" and exactly two children
  private boolean isSplitView() {
    String splitViewRendering = getStyleAttributeString(SPLIT_VIEW_RENDERING);

    // The null check comes before equals, so a missing style entry is simply false. getChildCount
    // counts every child, so a third child of any type, or a vertical box, disables split view.
    return getOrientation() == AbstractNode.Orientation.HORIZONTAL && splitViewRendering != null && splitViewRendering.equals("yes") && getChildCount() == 2;
  }

  public final SizeAttribute getWidth() {
    int width = 0;
    // Only grid-layoutable children count. With none, the result is a width of 0.
    Iterator iterator = getChildren(AbstractGridLayoutableNode.class).iterator();

    while (iterator.hasNext()) {
      AbstractGridLayoutableNode child = (AbstractGridLayoutableNode) iterator.next();
      // Example: children 10 and 20 wide give 30 for a horizontal box and 20 otherwise. Only the
      // children's numeric values are used, and their units are ignored.
      if (mOrientation == AbstractNode.Orientation.HORIZONTAL) {
        width += child.getWidth().getValue();
      } else {
        width = Math.max(width, child.getWidth().getValue());
      }
    }

    // The unit comes from this box's own width attribute, not from the children.
    return new SizeAttribute(width, mAuiWidth.getUnit());
  }

  public SizeAttribute getHeight() {
    int height = 0;
    Iterator iterator = getChildren(AbstractGridLayoutableNode.class).iterator();

    while (iterator.hasNext()) {
      AbstractGridLayoutableNode child = (AbstractGridLayoutableNode) iterator.next();
      // Mirrors getWidth on the other axis. Children 5 and 8 high give 13 for a vertical box and 8
      // otherwise, with 0 when there are no children.
      if (mOrientation == AbstractNode.Orientation.VERTICAL) {
        height += child.getHeight().getValue();
      } else {
        height = Math.max(height, child.getHeight().getValue());
      }
    }
    // The unit comes from this box's own height attribute.
    return new SizeAttribute(height, mAuiHeight.getUnit());
  }

  public final AbstractNode.SizePolicy getSizePolicy() {
    // A box declares no size policy of its own, consistent with hasSizePolicy returning false.
    return null;
  }

  public final boolean hasSizePolicy() {
    return false;
  }

  public int getGridWidthLayoutFlags() {
    // The base flags value 3 is always present. Flexible flags from descendants along the
    // horizontal axis are ORed into it, so children can add to the flags but never remove them.
    int flags = 3;
    return flags | getDescendentFlexibleFlags(AbstractNode.Orientation.HORIZONTAL);
  }

  public int getGridHeightLayoutFlags() {
    // Same as the width flags, but collects the descendants' flags for the vertical axis.
    int flags = 3;
    return flags | getDescendentFlexibleFlags(AbstractNode.Orientation.VERTICAL);
  }

  public int getGridMinimumWidth() {
    // A box sets no minimum width of its own.
    return 0;
  }

  public int getGridMinimumHeight() {
    // A box sets no minimum height of its own.
    return 0;
  }

}
