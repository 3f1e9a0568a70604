/*
 * Stores the display attributes of a single value in the client model tree and connects that value
 * to a line controller created by an enclosing multiple-values container. Attribute strings are
 * parsed into typed fields on write, with flags marking which ones were set, and are formatted
 * back into strings on read. When the node is added, it obtains and notifies its controller,
 * resets the decoration node of its value container and pushes styles. Later attribute changes are
 * forwarded to that controller, and removal hands it back to the container.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

import java.util.List;

public final class ValueNode
    extends AbstractNode
    implements IValueNode,
               IAttributeNode
{

  /**
   * getAttributeTypes returns this shared static array as is, and it lists exactly the types
   * handled in the switches below.
   */
  private static final AttributeType mAttributeTypes[] = 
  {
    AttributeType.BLINK,
    AttributeType.BOLD,
    AttributeType.COLOR,
    AttributeType.DIM,
    AttributeType.IMAGE,
    AttributeType.IS_PASSWORD,
    AttributeType.NAME,
    AttributeType.REVERSE,
    AttributeType.TAG,
    AttributeType.UNDERLINE,
    AttributeType.VALUE
  };

  /**
   * These typed values hold their defaults until setAttribute writes them: false for the flags,
   * black for the colour and empty for the strings.
   */
  private boolean mAuiBlink = false;
  private boolean mAuiBold = false;
  private Color mAuiColor = Color.BLACK;
  private boolean mAuiDim = false;
  private String mAuiImage = "";
  private boolean mAuiIsPassword = false;
  private String mAuiName = "";
  private boolean mAuiReverse = false;
  private String mAuiTag = "";
  private boolean mAuiUnderline = false;
  private String mAuiValue = "";

  /**
   * Each flag is set when its attribute is written and is never cleared in this class, so it tells
   * a default value from an explicit one.
   */
  private boolean mHasAuiBlink = false;
  private boolean mHasAuiBold = false;
  private boolean mHasAuiColor = false;
  private boolean mHasAuiDim = false;
  private boolean mHasAuiImage = false;
  private boolean mHasAuiIsPassword = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiReverse = false;
  private boolean mHasAuiTag = false;
  private boolean mHasAuiUnderline = false;
  private boolean mHasAuiValue = false;

  /**
   * This stays null unless onAdded finds a multiple-values container ancestor, and the
   * notification methods below check for null before using it.
   */
  private AbstractLineController mLineController;

  public ValueNode(
    final Application app,
    final int idRef,
    final AbstractNode parent
    )
  {
    super(app,idRef,parent);
    Log.v("public ValueNode(app='",app,"', idRef='",idRef,"', parent='",parent,"')");
  }

  @Override
  public final NodeType getType()
  {
    return NodeType.VALUE;
  }

  @Override
  public AttributeType[] getAttributeTypes()
  {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(final AttributeType attr) {
    switch (attr)
    {
      case BLINK       : return mHasAuiBlink;
      case BOLD        : return mHasAuiBold;
      case COLOR       : return mHasAuiColor;
      case DIM         : return mHasAuiDim;
      case IMAGE       : return mHasAuiImage;
      case IS_PASSWORD : return mHasAuiIsPassword;
      case NAME        : return mHasAuiName;
      case REVERSE     : return mHasAuiReverse;
      case TAG         : return mHasAuiTag;
      case UNDERLINE   : return mHasAuiUnderline;
      case VALUE       : return mHasAuiValue;
      default          : return super.hasAttribute(attr);
    }
  }

  @Override
  public final String getAttribute(final AttributeType attr)
  {
    switch (attr)
    {
      // Booleans are encoded as 1 or 0, which is the form setAttribute parses back into a boolean.
      case BLINK       : return (mAuiBlink ? "1" : "0");
      case BOLD        : return (mAuiBold ? "1" : "0");
      // Colour is returned through getDvmName, the same naming that Color.fromDvmName reads in
      // setAttribute.
      case COLOR       : return mAuiColor.getDvmName();
      case DIM         : return (mAuiDim ? "1" : "0");
      case IMAGE       : return mAuiImage;
      case IS_PASSWORD : return (mAuiIsPassword ? "1" : "0");
      case NAME        : return mAuiName;
      case REVERSE     : return (mAuiReverse ? "1" : "0");
      case TAG         : return mAuiTag;
      case UNDERLINE   : return (mAuiUnderline ? "1" : "0");
      case VALUE       : return mAuiValue;
      default          : return super.getAttribute(attr);
    }
  }

  @Override
  public void setAttribute(
    final AttributeType attr,
    final String value
    )
  {
    Log.v("public void setAttribute(attr='",attr,"', value='",value,"')");

    switch (attr)
    {
      case BLINK :
        // Any non-zero integer counts as true, so "2" gives true and "0" gives false. A
        // non-numeric or null value makes Integer.parseInt throw NumberFormatException before the
        // has-flag is set, which leaves the previous state unchanged.
        mAuiBlink = (Integer.parseInt(value) != 0 ? true : false);
        mHasAuiBlink = true;
        break;

      case BOLD :
        mAuiBold = (Integer.parseInt(value) != 0 ? true : false);
        mHasAuiBold = true;
        break;

      case COLOR :
        mAuiColor = Color.fromDvmName(value);
        mHasAuiColor = true;
        break;

      case DIM :
        mAuiDim = (Integer.parseInt(value) != 0 ? true : false);
        mHasAuiDim = true;
        break;

      case IMAGE :
        mAuiImage = value;
        mHasAuiImage = true;
        break;

      case IS_PASSWORD :
        mAuiIsPassword = (Integer.parseInt(value) != 0 ? true : false);
        mHasAuiIsPassword = true;
        break;

      case NAME :
        mAuiName = value;
        mHasAuiName = true;
        break;

      case REVERSE :
        mAuiReverse = (Integer.parseInt(value) != 0 ? true : false);
        mHasAuiReverse = true;
        break;

      case TAG :
        mAuiTag = value;
        mHasAuiTag = true;
        break;

      case UNDERLINE :
        mAuiUnderline = (Integer.parseInt(value) != 0 ? true : false);
        mHasAuiUnderline = true;
        break;

      case VALUE :
        mAuiValue = value;
        mHasAuiValue = true;
        break;
    }

    // This is reached after the local switch for every type, so known attributes are stored both
    // here and in the base class, while other types reach only the base class.
    super.setAttribute(attr,value);
  }

  public final boolean isAuiBlink()
  {
    return mAuiBlink;
  }

  public final boolean isAuiBold()
  {
    return mAuiBold;
  }

  @Override
  public final Color getAuiColor()
  {
    return mAuiColor;
  }

  public final boolean isAuiDim()
  {
    return mAuiDim;
  }

  public final String getAuiImage()
  {
    return mAuiImage;
  }

  @Override
  public final boolean isAuiIsPassword()
  {
    return mAuiIsPassword;
  }

  @Override
  public final String getAuiName()
  {
    return mAuiName;
  }

  @Override
  public final boolean isAuiReverse()
  {
    return mAuiReverse;
  }

  public final String getAuiTag()
  {
    return mAuiTag;
  }

  @Override
  public final boolean isAuiUnderline()
  {
    return mAuiUnderline;
  }

  @Override
  public final String getAuiValue()
  {
    return mAuiValue;
  }

  public final boolean hasAuiBlink()
  {
    return mHasAuiBlink;
  }

  public final boolean hasAuiBold()
  {
    return mHasAuiBold;
  }

  public final boolean hasAuiColor()
  {
    return mHasAuiColor;
  }

  public final boolean hasAuiDim()
  {
    return mHasAuiDim;
  }

  public final boolean hasAuiImage()
  {
    return mHasAuiImage;
  }

  public final boolean hasAuiIsPassword()
  {
    return mHasAuiIsPassword;
  }

  @Override
  public final boolean hasAuiName()
  {
    return mHasAuiName;
  }

  public final boolean hasAuiReverse()
  {
    return mHasAuiReverse;
  }

  public final boolean hasAuiTag()
  {
    return mHasAuiTag;
  }

  public final boolean hasAuiUnderline()
  {
    return mHasAuiUnderline;
  }

  @Override
  public final boolean hasAuiValue()
  {
    return mHasAuiValue;
  }

  @Override
  public final void onAdded()
  {
    Log.v("public void onAdded()");
    // If no such ancestor exists, the node gets no controller, and the later notification methods
    // then do nothing.
    AbstractMultipleValuesContainerNode multipleValuesContainerNode = getAncestor(AbstractMultipleValuesContainerNode.class);
    if (multipleValuesContainerNode != null)
    {
      // The container creates the controller for this node, and the node keeps it so that
      // onRemoved can hand the same instance back for removal.
      mLineController = multipleValuesContainerNode.addLineController(this);
      mLineController.onValueNodeAdded(this);

      // Once a container has been found, this code requires an IValueContainerNode ancestor that
      // has an AbstractDecorationNode child, and both lookups are used without a null check.
      IValueContainerNode valueContainerNode = getAncestor(IValueContainerNode.class);
      AbstractDecorationNode decorationNode = valueContainerNode.getFirstChild(AbstractDecorationNode.class);
      // The decoration attributes are reset before styles are pushed, so the controller's
      // onUpdateStyles call sees them in their reset state.
      decorationNode.resetAttributes();
      onUpdateStylesFromDecorationNode();
    }
  }

  @Override
  public AbstractLineController getController()
  {
    return mLineController;
  }

  @Override
  public final void onRemoved()
  {
    Log.v("public void onRemoved()");
    // A node that never got a controller has nothing to release.
    if (mLineController != null)
    {
      // The container is looked up again rather than cached, so removal depends on the node still
      // reaching it through its ancestors at this point.
      AbstractMultipleValuesContainerNode multipleValuesContainerNode = getAncestor(AbstractMultipleValuesContainerNode.class);
      if (multipleValuesContainerNode != null)
      {
        multipleValuesContainerNode.removeLineController(mLineController);
      }
    }
  }

  @Override
  public void onSetAttributes(final List<AttributeType> attributes)
  {
    Log.v("public void onSetAttributes(attributes='",attributes,"')");
    // This delegates with the node itself as the source, and the two-argument form below also
    // accepts a different node as the source of the change.
    onSetAttributes(this,attributes);
  }

  @Override
  public void onUpdateStyles()
  {
    // This only logs, because styles are pushed to the controller through
    // onUpdateStylesFromDecorationNode instead.
    Log.v("public void onUpdateStyles()");
  }

  public void onSetAttributes(
    final AbstractNode node,
    final List<AttributeType> attributes
    )
  {
    Log.v("public void onSetAttributes(node='",node,"', attributes='",attributes,"')");
    if (mLineController != null)
    {
      // Each changed attribute is reported to the controller separately, and then a single
      // invalidate follows the whole batch, so even an empty list still invalidates the
      // controller.
      for (AttributeType attributeType : attributes)
      {
        mLineController.onSetAttribute(node,attributeType);
      }
      mLineController.invalidate();
    }
  }

  public void onUpdateStylesFromDecorationNode()
  {
    Log.v("public void onUpdateStylesFromDecorationNode()");
    if (mLineController != null)
    {
      // This passes the value node itself, and onAdded calls it right after the decoration reset.
      mLineController.onUpdateStyles(this);
    }
  }

}
