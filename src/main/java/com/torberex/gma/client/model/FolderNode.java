package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.FolderController;
import com.torberex.gma.core.android.Log;

/**
 * Corresponds to the UI-Definition node <code>Folder</code>.
 */
public final class FolderNode extends AbstractGridLayoutableNode implements IStackLayoutableNode {

   /**
    * Possible generated Attributes of a <code>Folder</code>.
    */
   private static final AttributeType[] mAttributeTypes = {
         AttributeType.COMMENT,
         AttributeType.FONT_PITCH,
         AttributeType.GRID_HEIGHT,
         AttributeType.GRID_WIDTH,
         AttributeType.HEIGHT,
         AttributeType.HIDDEN,
         AttributeType.NAME,
         AttributeType.POS_X,
         AttributeType.POS_Y,
         AttributeType.SAMPLE,
         AttributeType.STYLE,
         AttributeType.TAG,
         AttributeType.TEXT,
         AttributeType.WIDTH
   };
   /**
    * The controller of this <code>FolderNode</code>.
    * 
    * @see #getController()
    */
   private FolderController mController;
   /**
    * Corresponds to the UI-Definition attribute <code>comment</code>.
    * 
    * @see #getAuiComment()
    */
   private String mAuiComment = "";
   /**
    * Corresponds to the UI-Definition attribute <code>fontPitch</code>.
    * 
    * @see #getAuiFontPitch()
    */
   private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
   /**
    * Corresponds to the UI-Definition attribute <code>gridHeight</code>.
    * 
    * @see #getAuiGridHeight()
    */
   private int mAuiGridHeight = 1;
   /**
    * Corresponds to the UI-Definition attribute <code>gridWidth</code>.
    * 
    * @see #getAuiGridWidth()
    */
   private int mAuiGridWidth = 1;
   /**
    * Corresponds to the UI-Definition attribute <code>height</code>.
    * 
    * @see #getAuiHeight()
    */
   private SizeAttribute mAuiHeight = new SizeAttribute();
   /**
    * Corresponds to the UI-Definition attribute <code>hidden</code>.
    * 
    * @see #getAuiHidden()
    */
   private Visibility mAuiHidden = Visibility.VISIBLE;
   /**
    * Corresponds to the UI-Definition attribute <code>name</code>.
    * 
    * @see #getAuiName()
    */
   private String mAuiName = "";
   /**
    * Corresponds to the UI-Definition attribute <code>posX</code>.
    * 
    * @see #getAuiPosX()
    */
   private int mAuiPosX = 0;
   /**
    * Corresponds to the UI-Definition attribute <code>posY</code>.
    * 
    * @see #getAuiPosY()
    */
   private int mAuiPosY = 0;
   /**
    * Corresponds to the UI-Definition attribute <code>sample</code>.
    * 
    * @see #getAuiSample()
    */
   private String mAuiSample = "";
   /**
    * Corresponds to the UI-Definition attribute <code>style</code>.
    * 
    * @see #getAuiStyle()
    */
   private String mAuiStyle = "";
   /**
    * Corresponds to the UI-Definition attribute <code>tag</code>.
    * 
    * @see #getAuiTag()
    */
   private String mAuiTag = "";
   /**
    * Corresponds to the UI-Definition attribute <code>text</code>.
    * 
    * @see #getAuiText()
    */
   private String mAuiText = "";
   /**
    * Corresponds to the UI-Definition attribute <code>width</code>.
    * 
    * @see #getAuiWidth()
    */
   private SizeAttribute mAuiWidth = new SizeAttribute();
   /**
    * Is <code>true</code> if the <code>comment</code> attribute was set.
    * 
    * @see #hasAuiComment()
    */
   private boolean mHasAuiComment = false;
   /**
    * Is <code>true</code> if the <code>fontPitch</code> attribute was set.
    * 
    * @see #hasAuiFontPitch()
    */
   private boolean mHasAuiFontPitch = false;
   /**
    * Is <code>true</code> if the <code>gridHeight</code> attribute was set.
    * 
    * @see #hasAuiGridHeight()
    */
   private boolean mHasAuiGridHeight = false;
   /**
    * Is <code>true</code> if the <code>gridWidth</code> attribute was set.
    * 
    * @see #hasAuiGridWidth()
    */
   private boolean mHasAuiGridWidth = false;
   /**
    * Is <code>true</code> if the <code>height</code> attribute was set.
    * 
    * @see #hasAuiHeight()
    */
   private boolean mHasAuiHeight = false;
   /**
    * Is <code>true</code> if the <code>hidden</code> attribute was set.
    * 
    * @see #hasAuiHidden()
    */
   private boolean mHasAuiHidden = false;
   /**
    * Is <code>true</code> if the <code>name</code> attribute was set.
    * 
    * @see #hasAuiName()
    */
   private boolean mHasAuiName = false;
   /**
    * Is <code>true</code> if the <code>posX</code> attribute was set.
    * 
    * @see #hasAuiPosX()
    */
   private boolean mHasAuiPosX = false;
   /**
    * Is <code>true</code> if the <code>posY</code> attribute was set.
    * 
    * @see #hasAuiPosY()
    */
   private boolean mHasAuiPosY = false;
   /**
    * Is <code>true</code> if the <code>sample</code> attribute was set.
    * 
    * @see #hasAuiSample()
    */
   private boolean mHasAuiSample = false;
   /**
    * Is <code>true</code> if the <code>style</code> attribute was set.
    * 
    * @see #hasAuiStyle()
    */
   private boolean mHasAuiStyle = false;
   /**
    * Is <code>true</code> if the <code>tag</code> attribute was set.
    * 
    * @see #hasAuiTag()
    */
   private boolean mHasAuiTag = false;
   /**
    * Is <code>true</code> if the <code>text</code> attribute was set.
    * 
    * @see #hasAuiText()
    */
   private boolean mHasAuiText = false;
   /**
    * Is <code>true</code> if the <code>width</code> attribute was set.
    * 
    * @see #hasAuiWidth()
    */
   private boolean mHasAuiWidth = false;

   /**
    * Creates an instance of a <code>Folder</code>.
    * 
    * @param app Application context.
    * @param idRef The node id of the XML node.
    * @param parent The parent of this <code>FolderNode</code>.
    * 
    * @see Application
    */
   public FolderNode(Application app, int idRef, AbstractNode parent) {
      super(app, idRef, parent);
      Log.v("public FolderNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
   }

   @Override
   public final NodeType getType() {
      return NodeType.FOLDER;
   }

   @Override
   public AttributeType[] getAttributeTypes() {
      // The static array is shared by all Folder nodes and returned as is, so callers must not
      // modify it.
      return mAttributeTypes;
   }

   @Override
   public final boolean hasAttribute(AttributeType attr) {
      // Each of the fourteen attributes in mAttributeTypes has its own has-flag. Any other type is
      // answered by the superclass.
      switch (attr) {
      case COMMENT:
         return mHasAuiComment;
      case FONT_PITCH:
         return mHasAuiFontPitch;
      case GRID_HEIGHT:
         return mHasAuiGridHeight;
      case GRID_WIDTH:
         return mHasAuiGridWidth;
      case HEIGHT:
         return mHasAuiHeight;
      case HIDDEN:
         return mHasAuiHidden;
      case NAME:
         return mHasAuiName;
      case POS_X:
         return mHasAuiPosX;
      case POS_Y:
         return mHasAuiPosY;
      case SAMPLE:
         return mHasAuiSample;
      case STYLE:
         return mHasAuiStyle;
      case TAG:
         return mHasAuiTag;
      case TEXT:
         return mHasAuiText;
      case WIDTH:
         return mHasAuiWidth;
      default:
         return super.hasAttribute(attr);
      }
   }

   @Override
   public final String getAttribute(AttributeType attr) {
      switch (attr) {
      case COMMENT:
         return mAuiComment;
      case FONT_PITCH:
         // Unset attributes still yield their defaults here: DEFAULT font pitch, VISIBLE for
         // hidden, "1" for the grid sizes and "0" for the positions. hasAttribute tells whether a
         // value was actually received.
         return mAuiFontPitch.getDvmName();
      case GRID_HEIGHT:
         return Integer.toString(mAuiGridHeight);
      case GRID_WIDTH:
         return Integer.toString(mAuiGridWidth);
      case HEIGHT:
         // Returns the stored height attribute, which can differ from the computed getHeight().
         // WIDTH below behaves the same way.
         return mAuiHeight.toString();
      case HIDDEN:
         return mAuiHidden.getDvmName();
      case NAME:
         return mAuiName;
      case POS_X:
         return Integer.toString(mAuiPosX);
      case POS_Y:
         return Integer.toString(mAuiPosY);
      case SAMPLE:
         return mAuiSample;
      case STYLE:
         return mAuiStyle;
      case TAG:
         return mAuiTag;
      case TEXT:
         return mAuiText;
      case WIDTH:
         return mAuiWidth.toString();
      default:
         return super.getAttribute(attr);
      }
   }

   @Override
   public void setAttribute(AttributeType attr, String value) {
      Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
      switch (attr) {
      case COMMENT:
         mAuiComment = value;
         mHasAuiComment = true;
         break;
      case FONT_PITCH:
         mAuiFontPitch = FontPitch.fromDvmName(value);
         mHasAuiFontPitch = true;
         break;
      case GRID_HEIGHT:
         // Integer.parseInt throws NumberFormatException on empty or non-numeric input. The field
         // and its has-flag then stay unchanged, and super.setAttribute is not reached.
         // GRID_WIDTH, POS_X and POS_Y behave the same way.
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
         mAuiHidden = Visibility.fromDvmName(value);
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
      // Each attribute, recognised here or not, is forwarded to the superclass after the local
      // field and flag are set.
      super.setAttribute(attr, value);
   }

   /**
    * @return The comment.
    * 
    * @see #hasAuiComment()
    * @see #mAuiComment
    */
   public final String getAuiComment() {
      return mAuiComment;
   }

   @Override
   public final FontPitch getAuiFontPitch() {
      return mAuiFontPitch;
   }

   @Override
   public final int getAuiGridHeight() {
      return mAuiGridHeight;
   }

   @Override
   public final int getAuiGridWidth() {
      return mAuiGridWidth;
   }

   @Override
   public final SizeAttribute getAuiHeight() {
      return mAuiHeight;
   }

   @Override
   public final Visibility getAuiHidden() {
      return mAuiHidden;
   }

   /**
    * @return The name.
    * 
    * @see #hasAuiName()
    * @see #mAuiName
    */
   public final String getAuiName() {
      return mAuiName;
   }

   @Override
   public final int getAuiPosX() {
      return mAuiPosX;
   }

   @Override
   public final int getAuiPosY() {
      return mAuiPosY;
   }

   /**
    * @return The sample.
    * 
    * @see #hasAuiSample()
    * @see #mAuiSample
    */
   public final String getAuiSample() {
      return mAuiSample;
   }

   /**
    * @return The style.
    * 
    * @see #hasAuiStyle()
    * @see #mAuiStyle
    */
   public final String getAuiStyle() {
      return mAuiStyle;
   }

   /**
    * @return The tag.
    * 
    * @see #hasAuiTag()
    * @see #mAuiTag
    */
   public final String getAuiTag() {
      return mAuiTag;
   }

   /**
    * @return The text.
    * 
    * @see #hasAuiText()
    * @see #mAuiText
    */
   public final String getAuiText() {
      return mAuiText;
   }

   @Override
   public final SizeAttribute getAuiWidth() {
      return mAuiWidth;
   }

   /**
    * @return <code>true</code> if the <code>AuiComment</code> attribute was set.
    * 
    * @see #hasAuiComment()
    * @see #mAuiComment
    */
   public final boolean hasAuiComment() {
      return mHasAuiComment;
   }

   @Override
   public final boolean hasAuiFontPitch() {
      return mHasAuiFontPitch;
   }

   @Override
   public final boolean hasAuiGridHeight() {
      return mHasAuiGridHeight;
   }

   @Override
   public final boolean hasAuiGridWidth() {
      return mHasAuiGridWidth;
   }

   @Override
   public final boolean hasAuiHeight() {
      return mHasAuiHeight;
   }

   @Override
   public final boolean hasAuiHidden() {
      return mHasAuiHidden;
   }

   /**
    * @return <code>true</code> if the <code>AuiName</code> attribute was set.
    * 
    * @see #hasAuiName()
    * @see #mAuiName
    */
   public final boolean hasAuiName() {
      return mHasAuiName;
   }

   @Override
   public final boolean hasAuiPosX() {
      return mHasAuiPosX;
   }

   @Override
   public final boolean hasAuiPosY() {
      return mHasAuiPosY;
   }

   /**
    * @return <code>true</code> if the <code>AuiSample</code> attribute was set.
    * 
    * @see #hasAuiSample()
    * @see #mAuiSample
    */
   public final boolean hasAuiSample() {
      return mHasAuiSample;
   }

   /**
    * @return <code>true</code> if the <code>AuiStyle</code> attribute was set.
    * 
    * @see #hasAuiStyle()
    * @see #mAuiStyle
    */
   public final boolean hasAuiStyle() {
      return mHasAuiStyle;
   }

   /**
    * @return <code>true</code> if the <code>AuiTag</code> attribute was set.
    * 
    * @see #hasAuiTag()
    * @see #mAuiTag
    */
   public final boolean hasAuiTag() {
      return mHasAuiTag;
   }

   /**
    * @return <code>true</code> if the <code>AuiText</code> attribute was set.
    * 
    * @see #hasAuiText()
    * @see #mAuiText
    */
   public final boolean hasAuiText() {
      return mHasAuiText;
   }

   @Override
   public final boolean hasAuiWidth() {
      return mHasAuiWidth;
   }

   @Override
   public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
      Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
      // Both arguments are ignored. Each call builds a new FolderController and replaces the one
      // held in mController, so getController returns the latest one.
      mController = new FolderController(this);
      return mController;
   }

   @Override
   public boolean canTakeFullScreen() {
      Log.v("public boolean canTakeFullScreen()");
      // Whether the folder may take the full screen depends only on isSingleLayoutableNode, not on
      // any folder attribute.
      return isSingleLayoutableNode();
   }

   @Override
   public final void onAdded() {
      Log.v("public void onAdded()");

      /* Check the window type and create the controller. */
      WindowNode windowNode = getAncestor(WindowNode.class);
      // A folder with no WindowNode ancestor also gets a controller. Only a navigator window skips
      // it, and then getController keeps returning null.
      if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
         /*
          * Only create a controller if this folder is not part of a navigator.
          */
         createController(null, null);
      }
   }

   /**
    * Returns the controller of this <code>FolderNode</code>, or <code>null</code> if it has not been created. See
    * {@link #onAdded()}.
    * 
    * @return A {@link com.torberex.gma.client.controllers.FolderController FolderController}
    * 
    * @see #mController
    */
   @Override
   public final FolderController getController() {
      return mController;
   }

   // ******************************************************************************
   // "Layoutable" implementation
   // ******************************************************************************

   @Override
   public final SizeAttribute getWidth() {
      int width = 0;

      // The folder's width is the widest of its PageNode children, not the stored width attribute;
      // only the unit comes from mAuiWidth. With pages 10 and 25 wide the result is 25; with no
      // pages it is 0.
      for (PageNode child : getChildren(PageNode.class)) {
         width = Math.max(width, child.getWidth().getValue());
      }
      return new SizeAttribute(width, mAuiWidth.getUnit());

   }

   @Override
   public SizeAttribute getHeight() {
      int height = 0;

      // Same rule as getWidth: the tallest PageNode child sets the height, so pages 4 and 12 high
      // give 12, and only the unit is taken from mAuiHeight.
      for (PageNode child : getChildren(PageNode.class)) {
         height = Math.max(height, child.getHeight().getValue());
      }
      return new SizeAttribute(height, mAuiHeight.getUnit());
   }

   // ******************************************************************************
   // "StackLayout" Implementation
   // ******************************************************************************

   @Override
   public int getStackHeightFlags() {
      // The stack height flags are the constant 1, independent of attributes and children.
      return 1;
   }

   @Override
   public int getStackMinimumHeight() {
      // The stack minimum height is always 0, whatever the pages contain.
      return 0;
   }

   // ******************************************************************************
   // "GridLayout" Implementation
   // ******************************************************************************

   @Override
   public int getGridWidthLayoutFlags() {
      int flags = 3;

      // OR only adds bits, so the bits of 3 stay set whatever the descendants report. Descendant
      // flags can add bits but never clear the base ones.
      flags |= getDescendentFlexibleFlags(AbstractNode.Orientation.HORIZONTAL);

      return flags;
   }

   @Override
   public int getGridHeightLayoutFlags() {
      int flags = 3;

      // As for the width flags, the base value 3 is always kept and the vertical descendant flags
      // are merged in with OR.
      flags |= getDescendentFlexibleFlags(AbstractNode.Orientation.VERTICAL);

      return flags;
   }

   @Override
   public int getGridMinimumWidth() {
      // The grid minimums are always 0 and ignore the page sizes that getWidth and getHeight
      // compute.
      return 0;
   }

   @Override
   public int getGridMinimumHeight() {
      return 0;
   }

}
