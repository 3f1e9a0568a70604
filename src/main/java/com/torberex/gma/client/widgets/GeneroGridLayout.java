/*
 * Lays out child views on a grid of rows and columns whose sizes come from the children, with each
 * child's cell, span, sizing flags and gravity held in the nested LayoutParams. onMeasure works in
 * two passes: widths first, then heights with each child's width fixed. Each pass sums the minimal
 * and desired size of every track, marks the flexible tracks, spreads the leftover or missing
 * space over them, and turns the track sizes into running end edges. onLayout and the remeasure
 * step read those edges to place each child inside its cell with Gravity. A static list of
 * attached grids lets initialMeasuresDone freeze each child's initial size at once, and static
 * debug paints shared by all grids draw the cell and grid outlines. setSize must run before the
 * first measure, since it creates every track array.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.torberex.gma.client.controllers.FormController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.SizeAttribute;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Every size computation casts child.getLayoutParams() to the nested LayoutParams without a check;
 * checkLayoutParams makes the framework convert other params through generateLayoutParams before a
 * child is added.
 */
public class GeneroGridLayout extends ViewGroup {
    /**
     * Sorts children by ascending columnSpan, so single-column children claim their widths first
     * and a spanned child then adds only what its columns still lack. Collections.sort is stable,
     * so children with equal spans keep their previous order.
     */
    private static final Comparator<View> COLUMN_SPAN_COMPARATOR = new Comparator<View>() {
        @Override
        public int compare( View lhs, View rhs ) {
            LayoutParams lhslp = ( LayoutParams ) lhs.getLayoutParams();
            LayoutParams rhslp = ( LayoutParams ) rhs.getLayoutParams();
            return lhslp.columnSpan - rhslp.columnSpan;
        }
    };
    
    /**
     * Row counterpart of COLUMN_SPAN_COMPARATOR: single-row children fix row heights before
     * spanned ones add their shortfall.
     */
    private static final Comparator<View> ROW_SPAN_COMPARATOR = new Comparator<View>() {
        @Override
        public int compare( View lhs, View rhs ) {
            LayoutParams lhslp = ( LayoutParams ) lhs.getLayoutParams();
            LayoutParams rhslp = ( LayoutParams ) rhs.getLayoutParams();
            return lhslp.rowSpan - rhslp.rowSpan;
        }
    };
    
    /**
     * Orders children by start column. It is also the order applied before the row passes, which
     * do not sort by row.
     */
    private static final Comparator<View> COLUMN_COMPARATOR = new Comparator<View>() {
        @Override
        public int compare( View lhs, View rhs ) {
            LayoutParams lhslp = ( LayoutParams ) lhs.getLayoutParams();
            LayoutParams rhslp = ( LayoutParams ) rhs.getLayoutParams();
            return lhslp.column - rhslp.column;
        }
    };
    
    /**
     * Shared by every grid. init reads it only at construction, so only grids created while it is
     * on get onDraw called; the log calls check it on each measure.
     */
    private static boolean DEBUG = false;
    private static Paint DEBUG_GRID_PAINT = null;
    private static Paint DEBUG_ITEMS_PAINT = null;
    private static Paint DEBUG_ITEMS_BG_PAINT = null;
    /**
     * Counts onMeasure calls across all grids; it only advances while DEBUG is on.
     */
    private static int GLOBAL_MEASURES_COUNT = 0;
    
    /**
     * Holds the grids currently attached to a window: onAttachedToWindow adds,
     * onDetachedFromWindow removes, and initialMeasuresDone walks it.
     */
    private static List<GeneroGridLayout> GRID_LAYOUTS = new ArrayList<GeneroGridLayout>();
    
    /**
     * Copies only the id and type out of node, so node must not be null; the track arrays are not
     * created here but by setSize.
     */
    public GeneroGridLayout( final Context context, AbstractNode node ) {
        super( context );
        this.init();
        mNodeIdRef = node.getIdRef();
        mNodeType = node.getType();
    }
    
    /**
     * Width given to a column that no visible child covers; every covered column starts from 0
     * instead. mEmptyRowSize does the same for rows.
     */
    private int mEmptyColumnSize = 0;
    private int mEmptyRowSize = 0;
    /**
     * During a measure pass these hold one size per track; once measureColumnsInternal or
     * measureRowsInternal has run they hold running sums, so entry i is the end edge of track i
     * and the start edge is entry i-1 (or 0).
     */
    private int[] mRows;
    private int[] mColumns;
    /**
     * Per-track sizes built only from each child's minimal wish; their total tells onMeasure
     * whether the grid can fit in its parent.
     */
    private int[] mMinimalRows;
    private int[] mMinimalColumns;
    /**
     * Tracks that may gain or give up space in dispatchAmountProportionally; they are cleared at
     * the start of each onMeasure.
     */
    private boolean[] mFlexibleRows;
    private boolean[] mFlexibleColumns;
    /**
     * Rebuilt from the non-GONE children on every onMeasure and re-sorted by several passes, so
     * its order differs from child index order and between calls.
     */
    private List<View> mVisibleChildren = new ArrayList<View>();
    
    /**
     * Reused by onLayout and applyComputedMeasuresToChildren so that measure and layout do not
     * allocate a Rect per child.
     */
    private Rect mAvailableRect = new Rect();
    private Rect mResultRect = new Rect();
    private int mMeasuresCount = 0;
    /**
     * While false, computeWidthSize and computeHeightSize overwrite each child's initial size on
     * every measure; once set, those initial sizes stay as they are for the
     * DESIRED_SIZE_KEEP_INITIAL policy.
     */
    private boolean mInitialMeasureDone = false;
    private OnTouchListener mOnTouchListener;
    private int mNodeIdRef;
    private AbstractNode.NodeType mNodeType;
    
    /**
     * With DEBUG off the group is marked as not drawing, so onDraw is skipped; grids built while
     * DEBUG is on keep drawing after it is turned off.
     */
    private void init() {
        setWillNotDraw( DEBUG ? false : true );
    }
    
    /**
     * Allocates the six track arrays, with columns first in the arguments. A later call discards
     * all track state. Every visible child must satisfy column + columnSpan <= cols and row +
     * rowSpan <= rows, because the measure and layout steps index the arrays up to those ends.
     */
    public void setSize( int cols, int rows ) {
        mRows = new int[ rows ];
        mColumns = new int[ cols ];
        mMinimalRows = new int[ rows ];
        mMinimalColumns = new int[ cols ];
        mFlexibleRows = new boolean[ rows ];
        mFlexibleColumns = new boolean[ cols ];
    }
    
    public void setEmptyColumnSize( int emptyColumnSize ) {
        mEmptyColumnSize = emptyColumnSize;
    }
    
    public void setEmptyRowSize( int emptyRowSize ) {
        mEmptyRowSize = emptyRowSize;
    }
    
    /**
     * Reads the array length, so it works only after setSize.
     */
    public int getRowsCount() {
        return mRows.length;
    }
    
    public int getColumnsCount() {
        return mColumns.length;
    }
    
    public int getNodeIdRef() {
        return mNodeIdRef;
    }
    
    public AbstractNode.NodeType getNodeType() {
        return mNodeType;
    }
    
    /**
     * Only grids attached at call time are marked; a grid attached later keeps recording initial
     * sizes until its own internalInitialMeasuresDone is called.
     */
    public static void initialMeasuresDone() {
        for( GeneroGridLayout glayout : GeneroGridLayout.GRID_LAYOUTS ) {
            glayout.internalInitialMeasuresDone();
        }
    }
    
    public void internalInitialMeasuresDone() {
        mInitialMeasureDone = true;
    }
    
    public boolean isInitialMeasuresDone() {
        return mInitialMeasureDone;
    }
    
    /**
     * Registering on attach lets the static initialMeasuresDone reach this grid.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        GeneroGridLayout.GRID_LAYOUTS.add( this );
    }
    
    /**
     * Removing on detach keeps the static list from holding a detached grid.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        GeneroGridLayout.GRID_LAYOUTS.remove( this );
    }
    
    /**
     * The parent sizes are taken from the specs whatever their mode; a size of 0 turns off fitting
     * to the parent, because the fit flags below then stay false. Width is settled first so that
     * the height pass can measure each child at its final width.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int parentWidth  = MeasureSpec.getSize( widthMeasureSpec );
        final int parentHeight = MeasureSpec.getSize( heightMeasureSpec );
        int childState, wantedWidth, wantedHeight;
        int count = getChildCount();
        
        if( DEBUG ) {
            Log.d( "[CLIENT][WIDGET] Global Measures = ", GLOBAL_MEASURES_COUNT++, " times" );
            Log.d( "[CLIENT][WIDGET] IDREF=", mNodeIdRef, ", TYPE=", mNodeType, " - Measured ", mMeasuresCount++, " times" );
            log( "====================================================" );
            log( "Measuring in (", parentWidth, ", ", parentHeight, ")" );
        }
        
        // Accumulates the children's TOO_SMALL state bits, which resolveSizeAndState folds into
        // this grid's measured state.
        childState = 0;
        
        mVisibleChildren.clear();
        
        for( int i = 0; i < count; ++i ) {
            View child = getChildAt( i );
            if( child.getVisibility() != View.GONE ) {
                mVisibleChildren.add( child );
            }
        }
        
        // Reset the needed array
        Arrays.fill( mFlexibleColumns, false );
        Arrays.fill( mFlexibleRows, false );
        // Fills every column with the empty size and then zeroes each column a visible child
        // covers. Example: 4 columns, empty size 10, one child at column 1 with span 2 gives [10,
        // 0, 0, 10].
        Arrays.fill( mColumns, mEmptyColumnSize );
        Arrays.fill( mMinimalColumns, mEmptyColumnSize );
        
        // When the empty size is 0 the fill already left every column at 0, so the per-child pass
        // is skipped.
        if( mEmptyColumnSize != 0 ) {
            for( View child : mVisibleChildren ) {
                final LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
                Arrays.fill( mColumns, lp.column, lp.column + lp.columnSpan, 0 );
                Arrays.fill( mMinimalColumns, lp.column, lp.column + lp.columnSpan, 0 );
            }
        }
        
        // Same reset for rows: only rows no visible child touches keep mEmptyRowSize.
        Arrays.fill( mRows, mEmptyRowSize );
        Arrays.fill( mMinimalRows, mEmptyRowSize );
        
        if( mEmptyRowSize != 0 ) {
            for( View child : mVisibleChildren ) {
                final LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
                Arrays.fill( mRows, lp.row, lp.row + lp.rowSpan, 0 );
                Arrays.fill( mMinimalRows, lp.row, lp.row + lp.rowSpan, 0 );
            }
        }
        
        // Phase 1 - measure the children without knowing their size
        for( View child : mVisibleChildren ) {
            // A parent spec of 0 is UNSPECIFIED with size 0, so each child reports its natural
            // size; computeWidthSize then stores that width and the desired width from the child's
            // flags in its LayoutParams.
            final LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            
            // Never constraint the size when asking the children to measure them
            this.measureChild( child, 0, 0 );
            lp.computeWidthSize( this, child );
            // Combines the current measured state with the child one
            childState = combineMeasuredStates( childState, child.getMeasuredState() );
        }
        
        // Minimal sizes go into mMinimalColumns and desired sizes into mColumns, so the two sums
        // do not disturb each other; measureColumnsInternal then works from the desired sizes left
        // in mColumns.
        int minimalDesiredWidth = this.sumMinimalDesiredWidth( parentWidth, parentHeight );
        int desiredWidth = this.computeAndDispatchTheDesiredWidth( parentWidth, parentHeight );
        // The grid can fill its parent only when even the minimal widths fit; a parent width of 0
        // never counts as room.
        boolean minimalWidthSmallerThanParent = parentWidth != 0 && ( minimalDesiredWidth < parentWidth );
        boolean hasFlexibleColumns = this.computeFlexibleColumns( minimalWidthSmallerThanParent );
        
        // With no flexible column, or when the minimal widths do not fit, the grid keeps its
        // desired width. Otherwise it takes exactly the parent width and the flexible columns
        // absorb the difference. Example: parent 300, minimal 200, desired 250 gives 300, with 50
        // spread over the flexible columns; with desired 350 the flexible columns shrink by 50
        // instead, never below their minimums.
        if( !hasFlexibleColumns || !minimalWidthSmallerThanParent ) {
            wantedWidth = this.measureColumnsInternal( desiredWidth );
        } else {
            wantedWidth = this.measureColumnsInternal( parentWidth );
        }
        
        // measureColumnsInternal has just remeasured each child at the width of its cell; fixing
        // that width EXACTLY while leaving height UNSPECIFIED lets content whose height depends on
        // width report it before the rows are sized.
        for( View child : mVisibleChildren ) {
            final LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            this.measureChild(child, MeasureSpec.makeMeasureSpec( child.getMeasuredWidth(), MeasureSpec.EXACTLY ), 0 );
            lp.computeHeightSize( this, child );
            childState = combineMeasuredStates( childState, child.getMeasuredState() );
        }
        
        int minimalDesiredHeight = this.sumMinimalDesiredHeight( parentWidth, parentHeight );
        // wantedWidth goes into the parameter named parentWidth, which that method only writes to
        // the debug log.
        int desiredHeight = this.computeAndDispatchDesiredHeight( wantedWidth, parentHeight );
        boolean minimalHeightSmallerThanParent = parentHeight != 0 && ( minimalDesiredHeight < parentHeight );
        // Unlike computeFlexibleColumns, this takes no fit flag: rows become flexible only through
        // stretchable or spacer children.
        boolean hasFlexibleRows = this.computeFlexibleRows();
        
        // Use the desired height of rows if we are in a scrollview
        if( this.hasScrollableParent() ) {
            // Inside a parent found by hasScrollableParent the rows always keep their desired
            // heights, and flexible rows never grow to the parent height.
            wantedHeight = this.measureRowsInternal( desiredHeight );
        } else {
            if( !hasFlexibleRows || !minimalHeightSmallerThanParent ) {
                wantedHeight = this.measureRowsInternal( desiredHeight );
            } else {
                wantedHeight = this.measureRowsInternal( parentHeight );
            }
        }
        // Shifting childState by MEASURED_HEIGHT_STATE_SHIFT follows the framework convention, so
        // the height state bits end up in the height position of the measured state.
        setMeasuredDimension( 
            resolveSizeAndState(wantedWidth, widthMeasureSpec, childState),
            resolveSizeAndState(wantedHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT)
        );
    }
    
    /**
     * l and t are ignored because children are placed relative to this group; the cell edges come
     * from the running sums left in mColumns and mRows by onMeasure. Each child is placed at
     * lp.measuredWidth and lp.measuredHeight, which were saved by computeWidthSize and
     * computeHeightSize, not at the child's final measured size.
     */
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if( DEBUG ) {
            log( String.format( Locale.US, "Layouting in (%d, %d, %d, %d) => (%d, %d)", l, t, r, b, r - l, b - t ) );
        }
        
        // Each iteration overwrites all four sides, so clearing here only resets the result
        // rectangle.
        mAvailableRect.setEmpty();
        mResultRect.setEmpty();
        
        for( int i = 0; i < count; ++i ) {
            View child = getChildAt( i );
            
            if( child.getVisibility() != View.GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // A cell starts at the end edge of the track before it and ends at the end edge of
                // its last spanned track. Example: column edges [100, 250, 400] and a child at
                // column 1 with span 2 give left 100 and right 400.
                mAvailableRect.left   = lp.column > 0 ? mColumns[ lp.column - 1 ] : 0;
                mAvailableRect.top    = lp.row > 0 ? mRows[ lp.row - 1 ] : 0;
                mAvailableRect.right  = mColumns[ lp.column + lp.columnSpan - 1 ];
                mAvailableRect.bottom = mRows[ lp.row + lp.rowSpan - 1 ];
                
                // Gravity.apply positions a rectangle of the stored size inside the cell; with
                // gravity 0 it sits at the cell's top-left corner.
                Gravity.apply( lp.gravity, lp.measuredWidth , lp.measuredHeight , mAvailableRect, mResultRect );
                child.layout( mResultRect.left, mResultRect.top, mResultRect.right , mResultRect.bottom );
            }
        }
    }
    
    /**
     * Builds per-column minimal sizes from the children in ascending span order and returns their
     * sum, raised to the suggested minimum width. Example: columns [0, 0]; a child at column 0
     * with span 1 wanting 80 gives [80, 0]; a child at column 0 with span 2 wanting 120 finds 80
     * and spreads 40, giving [100, 20], so the sum is 120.
     */
    private int sumMinimalDesiredWidth( final int parentWidth, final int parentHeight ) {
        if( DEBUG ) {
            log( "====================================================" );
            log( "Sum minimal desired width in (", parentWidth, ", ", parentHeight, ")" );
        }
        
        // An empty grid reports 0 here, even when empty columns have a size or a minimum width is
        // suggested.
        if( mVisibleChildren.size() == 0 ) {
            return 0;
        }

        // Attempt to set the children size with only their desired width 
        // Spanned views are the last to be measured
        Collections.sort( mVisibleChildren, COLUMN_SPAN_COMPARATOR );
        
        for( View child : mVisibleChildren ) {
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            int wantedSize;
            // A child that is last in its row and flagged WANT_STRETCH_TO_END counts only with its
            // minimum width, since it may stretch into whatever room its row has left.
            if( this.isRowLatestView( child ) && lp.wantStretchToEndOnWidth() ) {
                wantedSize = lp.minimumWidth;
            } else {
                wantedSize = lp.desiredWidth;
            }
            
            final int initialSum = arraySum( mMinimalColumns, lp.column, lp.columnSpan );
            // Only a shortfall is added; a child already covered by the sizes of its columns
            // leaves them unchanged, so no column ever shrinks here.
            int delta = wantedSize - initialSum;

            // Dispatch the exceeding size 
            if( delta > 0 ) {
                dispatchAmountEqually( mMinimalColumns, lp.column, lp.columnSpan, delta );
            }
        }
        
        int sum = arraySum( mMinimalColumns, 0, mMinimalColumns.length );
        int suggested = super.getSuggestedMinimumWidth();
        
        return Math.max( sum, suggested );
    }

    /**
     * Row counterpart of sumMinimalDesiredWidth: children are taken by ascending rowSpan and a
     * child last in its column with WANT_STRETCH_TO_END counts only with its minimum height.
     */
    private int sumMinimalDesiredHeight( final int parentWidth, final int parentHeight ) {
        if( DEBUG ) {
            log( "====================================================" );
            log( "Sum minimal desired height in (", parentWidth, ", ", parentHeight, ")" );
        }
        
        if( mVisibleChildren.size() == 0 ) {
            return 0;
        }
        
        Collections.sort( mVisibleChildren, ROW_SPAN_COMPARATOR );
        
        for( View child : mVisibleChildren ) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            
            int wantedSize;
            if( isColumnLatestView( child ) && lp.wantStretchToEndOnHeight() ) {
                wantedSize = lp.minimumHeight;
            } else {
                wantedSize = lp.desiredHeight;
            }

            final int initialSum = arraySum( mMinimalRows, lp.row, lp.rowSpan );
            int delta = wantedSize - initialSum;
            
            if( delta > 0 ) {
                dispatchAmountEqually( mMinimalRows, lp.row, lp.rowSpan, delta );
            }
        }
        
        int sum = arraySum( mMinimalRows, 0, mMinimalRows.length );
        int suggested = super.getSuggestedMinimumHeight();
        
        return Math.max( sum, suggested );
    }
    
    /**
     * Same spreading as sumMinimalDesiredWidth, but every child counts with its full desired
     * width, and the result is written into mColumns. Columns no child covers keep the empty
     * column size they were reset to, and that size is part of the returned sum.
     */
    private int computeAndDispatchTheDesiredWidth( final int parentWidth, final int parentHeight ) {
        if( DEBUG ) {
            this.log( "====================================================" );
            this.log( "Dispatch desired width in (", parentWidth, ", ", parentHeight, ")" );
        }
    
        if( mVisibleChildren.size() == 0 ) {
            return 0;
        }
        
        Collections.sort( mVisibleChildren, COLUMN_SPAN_COMPARATOR );
        
        for( View child : mVisibleChildren ) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            
            int initialSum = arraySum( mColumns, lp.column, lp.columnSpan );
            int delta = lp.desiredWidth - initialSum;
            
            if( delta > 0 ) {
                dispatchAmountEqually( mColumns, lp.column, lp.columnSpan, delta );
            }
        }
        
        if( DEBUG ) {
            logArray("Cols after measure: ", mColumns);
        }
        
        int sum = arraySum( mColumns, 0, mColumns.length );
        int suggested = super.getSuggestedMinimumWidth();
        
        int wantedWidth = Math.max( sum, suggested );
        
        if( DEBUG ) {
            log( "Widths: measured(", wantedWidth, ") parent(",parentWidth,") sum(", sum, ") sug(", suggested, ")"  );
        }
        
        return wantedWidth;
    }

    /**
     * Fills mRows with desired row heights using the desired heights from the second measuring
     * pass; the first parameter receives the grid's chosen width and appears only in the debug
     * log.
     */
    private int computeAndDispatchDesiredHeight( final int parentWidth, final int parentHeight ) {
        if( DEBUG ) {
            log( "====================================================" );
            log( "Dispatch desired height in (", parentWidth, ", ", parentHeight, ")" );
        }
        
        if( mVisibleChildren.size() == 0 ) {
            return 0;
        }
        
        Collections.sort( mVisibleChildren, ROW_SPAN_COMPARATOR );
        
        for( View child : mVisibleChildren ) {
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            
            int childDesiredHeight = lp.desiredHeight;
            int initialSum = arraySum( mRows, lp.row, lp.rowSpan );
            int delta = childDesiredHeight - initialSum;
            
            if( delta > 0 ) {
                dispatchAmountEqually( mRows, lp.row, lp.rowSpan, delta );
            }
        }
        
        if( DEBUG ) {
            logArray( "Rows after measure: ", mRows );
        }
        
        int sum = arraySum( mRows, 0, mRows.length );
        int suggested = super.getSuggestedMinimumHeight();
        
        int wantedHeight = Math.max( sum, suggested );
        
        if( DEBUG ) {
            log( "Heights: measured(", wantedHeight, ") parent(",parentHeight,") sum(", sum, ") sug(", suggested, ")"  );
        }
        
        return wantedHeight;
    }
    
    /**
     * Marks flexible columns by the first rule that applies. If any visible child is
     * width-stretchable, only the columns those children span are flexible. Otherwise, if any
     * child is a width spacer, only the spacers' columns are. Otherwise, and only when the minimal
     * width fits the parent, the columns of each child that is last in its row are flexible.
     * Returns whether at least one column was marked.
     */
    private boolean computeFlexibleColumns( boolean minimalWidthSmallerThanParent ) {
        if( DEBUG ) {
            log( "====================================================" );
            log( "Compute flexible columns" );
        }
        
        if( mVisibleChildren.size() == 0 ) {
            return false;
        }
        
        // Compute which columns are flexible
        Collections.sort( mVisibleChildren, COLUMN_COMPARATOR );

        // Try to determine if some columns are stretchable
        boolean presenceOfStretchables = false;
        // Only the presence of a stretchable child matters here; the loop stops at the first one
        // found.
        for( View child : mVisibleChildren ) {
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            if( lp.isWidthStretchable() ) {
                presenceOfStretchables = true;
                break;
            }
        }

        // Try to determine if some columns are spacers
        boolean presenceOfSpacers = false;
        // Spacers are looked for only when no child is stretchable, since stretchable children
        // take precedence.
        if( !presenceOfStretchables ) {
            for( View child : mVisibleChildren ) {
                LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
                if( lp.isWidthSpacer() ) {
                    presenceOfSpacers = true;
                    break;
                }
            }
        }
        
        boolean hasFlexibleColumn = false;
        for( View child : mVisibleChildren ) {
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            int cend = lp.column + lp.columnSpan;

            // Without stretchable or spacer items, the last view of a row gets
            // flexible columns when the minimal width fits in the parent
            boolean isLatestViewInRow = isRowLatestView(child);
            
            // Reading the condition by case: with stretchables, every non-stretchable child is
            // skipped; with spacers only, every non-spacer is skipped; with neither, every child
            // is skipped unless the minimal width fits and it ends its row.
            if( !lp.isWidthStretchable() &&
                        ( presenceOfStretchables || lp.isWidthSpacer() == false ) &&
                        ( presenceOfStretchables || presenceOfSpacers ||
                                !(minimalWidthSmallerThanParent && isLatestViewInRow) ) ) {
                continue;
            }
            
            // A spanned child marks every column it covers; a child with columnSpan 0 marks none.
            for( int j = lp.column; j < cend; ++j ) {
                mFlexibleColumns[ j ] = true;
                if( !hasFlexibleColumn ) {
                    hasFlexibleColumn = true;
                }
            }
        }

        if( DEBUG ) {
            logArray( "Flexible cols: ", mFlexibleColumns );
        }
        
        return hasFlexibleColumn;
    }

    /**
     * Rows follow only the first two rules of computeFlexibleColumns: stretchable children's rows
     * if any exist, otherwise spacer rows. A grid with neither has no flexible rows, so
     * measureRowsInternal keeps the desired heights.
     */
    private boolean computeFlexibleRows() {
        if( DEBUG ) {
            log( "====================================================" );
            log( "Compute flexible rows" );
        }
    
        // Compute which rows are flexible
        boolean presenceOfStretchables = false;
        Collections.sort( mVisibleChildren, COLUMN_COMPARATOR );

        // Try to determine if some rows are stretchable
        for( View child : mVisibleChildren ) {
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            if( lp.isHeightStretchable() ) {
                presenceOfStretchables = true;
                break;
            }
        }

        boolean hasFlexibleRows = false;
        for( View child : mVisibleChildren ) {
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            int rend = lp.row + lp.rowSpan;

            // With stretchables every non-stretchable child is skipped; without them every
            // non-spacer is skipped.
            if( !lp.isHeightStretchable() && ( presenceOfStretchables || !lp.isHeightSpacer() ) ) {
                continue;
            }
            
            for( int j = lp.row; j < rend; ++j ) {
                mFlexibleRows[ j ] = true;
                if( !hasFlexibleRows ) {
                    hasFlexibleRows = true;
                }
            }
        }

        if( DEBUG ) {
            logArray( "Flexible rows: ", mFlexibleRows );
        }
        
        return hasFlexibleRows;
    }
    
    /**
     * Turns the desired column widths into end edges for the given total width and remeasures the
     * children to their cells. The returned value is the width passed in, even when no column was
     * flexible and the columns add up to a different total.
     */
    private int measureColumnsInternal( final int width ) {
        if( DEBUG ) {
            log( "====================================================" );
            log( "Measure columns in width = ", width );
        }
        
        if( mVisibleChildren.size() == 0 ) {
            return 0;
        }
        // At this point we try to split the allocated space to all the columns
        Collections.sort( mVisibleChildren, COLUMN_COMPARATOR );
        
        // Each column's floor for shrinking, built from the children's minimumWidth values.
        int minimumWidth[] = new int[ mColumns.length ];
        // Compute the minimum columns size
        for( View child : mVisibleChildren ) {
            // A child's minimum is shared over its columns left to right: each column takes
            // round(remaining / columns left), keeps any larger floor another child already set,
            // and the remaining minimum drops by that column's floor. Example: minimum 100 over 3
            // empty columns gives 33, then round(67 / 2) = 34, then 33. If the first column
            // already had 80, it gives 80, 10, 10.
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            int cend = lp.column + lp.columnSpan;
            int remainingMinimalWidth = lp.minimumWidth;

            for( int j = lp.column; j < cend && remainingMinimalWidth > 0; ++j ) {
                int perColumnMinimumSize = Math.round( ( float ) remainingMinimalWidth / ( cend - j ) );
                minimumWidth[ j ] = Math.max( perColumnMinimumSize, minimumWidth[ j ] );
                remainingMinimalWidth -= minimumWidth[ j ];
            }
        }
        
        if( DEBUG ) {
            log( "Final width: ", width );
            logArray( "Minimum cols size", minimumWidth );
        }
        
        // Dispatch the remaining space on potentially flexible columns
        int remainingWidth = width - arraySum( mColumns, 0, mColumns.length );
        // A positive remainder grows the flexible columns and a negative one shrinks them.
        // Non-flexible columns keep their desired width, so with no flexible column the total can
        // differ from width.
        dispatchAmountProportionally( mColumns, mFlexibleColumns, minimumWidth, remainingWidth );

        if( DEBUG ) {
            logArray( "Cols after layout: ", mColumns );
        }
        
        // Columns positions are computed by adding all the previous columns widths
        for( int i = 1, cnt = mColumns.length; i < cnt; ++i ) {
            // Example: widths [100, 150, 150] become edges [100, 250, 400]; the last entry is the
            // full grid width.
            mColumns[ i ] += mColumns[ i - 1 ];
        }

        if( DEBUG ) {
            logArray( "Cols after computed layout: ", mColumns );
        }
        
        // Measure the children again with the computed grid
        applyComputedMeasuresToChildren( mVisibleChildren );
        
        return width;
    }

    /**
     * Row counterpart of measureColumnsInternal, with no early exit for an empty grid. With a
     * single row its end edge is set to the full height rather than left at that row's computed
     * size.
     */
    private int measureRowsInternal( final int height ) {
        if( DEBUG ) {
            log( "====================================================" );
            log( "Measure columns in height = ", height );
        }
        
        int minimumHeight[] = new int[ mRows.length ];
        // Compute the minimum rows size
        Collections.sort( mVisibleChildren, COLUMN_COMPARATOR );
        
        // Children's minimumHeight values are shared over their rows the same way column minimums
        // are: round(remaining / rows left), keeping any larger floor already set.
        for( View child : mVisibleChildren ) {
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            int rend = lp.row + lp.rowSpan;
            int remainingMinimalHeight = lp.minimumHeight;

            for( int j = lp.row; j < rend && remainingMinimalHeight > 0; ++j ) {
                int perRowMinimumSize = Math.round( ( float ) remainingMinimalHeight / ( float) ( rend - j ) );
                minimumHeight[ j ] = Math.max( perRowMinimumSize, minimumHeight[ j ] );
                remainingMinimalHeight -= minimumHeight[ j ];
            }
        }
        
        if( DEBUG ) {
            log( "Final height: ", height );
            logArray( "Minimum rows size", minimumHeight );
        }
        
        // Dispatch the remaining space on potentially flexible rows
        int remainingHeight = height - arraySum( mRows, 0, mRows.length );
        // When the grid sits in a scrollable parent, height equals the sum of the desired rows, so
        // the remainder is 0 and nothing is redistributed.
        dispatchAmountProportionally( mRows, mFlexibleRows, minimumHeight, remainingHeight );
        
        if( DEBUG ) {
            logArray( "Rows after layout: ", mRows );
        }
        
        // Rows positions are computed by adding all the previous rows heights
        if( mRows.length > 1 ) {
            // Running sums turn row heights into bottom edges, as for columns.
            for( int i = 1, cnt = mRows.length; i < cnt; ++i ) {
                mRows[ i ] += mRows[ i - 1 ];
            }
        } else {
            mRows[ 0 ] = height;
        }
        
        if( DEBUG ) {
            logArray( "Rows after computed layout: ", mRows );
        }
        
        // Measure the children again with the computed grid
        applyComputedMeasuresToChildren( mVisibleChildren );
        
        return height;
    }
    
    /**
     * Remeasures each child to fit the current track edges. Gravity.apply places the child's
     * stored size inside its cell, and the child is measured EXACTLY at the width of the result.
     * Its height is EXACTLY as well, except AT_MOST when its height flags allow both shrinking and
     * growing and it is not stretchable, which lets such a child come out shorter than its cell.
     */
    private void applyComputedMeasuresToChildren( List<View> visibleChildren ) {
        mAvailableRect.setEmpty();
        mResultRect.setEmpty();
        
        for( View child : visibleChildren ) {
            LayoutParams lp = ( LayoutParams ) child.getLayoutParams();
            mAvailableRect.left   = lp.column > 0 ? mColumns[ lp.column - 1 ] : 0;
            mAvailableRect.top    = lp.row > 0 ? mRows[ lp.row - 1 ] : 0; 
            mAvailableRect.right  = mColumns[ lp.column + lp.columnSpan - 1 ];
            mAvailableRect.bottom = mRows[ lp.row + lp.rowSpan - 1 ];
            
            Gravity.apply( lp.gravity, lp.measuredWidth, lp.measuredHeight, mAvailableRect, mResultRect );
            
            int lpMeasuredHeightMode = MeasureSpec.EXACTLY;
            int lpMeasuredWidthMode = MeasureSpec.EXACTLY;
            if( 
                ( lp.heightFlags & ( LayoutParams.DESIRED_SIZE_CAN_SHRINK | LayoutParams.DESIRED_SIZE_CAN_GROW ) ) == 
                    ( LayoutParams.DESIRED_SIZE_CAN_SHRINK | LayoutParams.DESIRED_SIZE_CAN_GROW ) &&
                        ( lp.heightFlags & LayoutParams.IS_STRETCHABLE ) != LayoutParams.IS_STRETCHABLE
            ) {
                lpMeasuredHeightMode = MeasureSpec.AT_MOST;
            } 
        
            int finalWidthMeasureSpec  = MeasureSpec.makeMeasureSpec( mResultRect.width(), lpMeasuredWidthMode );
            int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec( mResultRect.height(), lpMeasuredHeightMode );
            
            if( DEBUG ) {
                log( child.getClass().getSimpleName(), " w(", mResultRect.width(), ") h(", mResultRect.height(), ")" );
            }
            
            child.measure( finalWidthMeasureSpec, finalHeightMeasureSpec );
        }
    
    }
    
    /**
     * True when no visible child in the same row starts at a larger column. Only start rows are
     * compared, so a child spanning into this row from above does not count, and the view never
     * counts against itself.
     */
    private boolean isRowLatestView( View view ) {
        final LayoutParams vlp = ( LayoutParams )view.getLayoutParams();
        final int trow = vlp.row;
        final int tcol = vlp.column;
        
        for( View child : mVisibleChildren ) {
            final LayoutParams lp = ( LayoutParams )child.getLayoutParams();
            if( lp.row == trow && lp.column > tcol ) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * True when no visible child in the same column starts at a later row; only start columns are
     * compared.
     */
    private boolean isColumnLatestView( View view ) {
        final LayoutParams vlp = ( LayoutParams )view.getLayoutParams();
        final int trow = vlp.row;
        final int tcol = vlp.column;
        
        for( View child : mVisibleChildren ) {
            final LayoutParams lp = ( LayoutParams )child.getLayoutParams();
            if( lp.column == tcol && lp.row > trow ) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Sums length entries starting at offset; a length of 0 gives 0.
     */
    private int arraySum( int[] array, int offset, int length ) {
        final int limit = offset + length;
        int sum = 0;
        for( int i = offset; i < limit; ++i ) {
            sum += array[ i ];
        }
        return sum;
    }
    
    private int arraySum( int[] array, boolean[] toConsider ) {
        int sum = 0;
        for( int i = 0, cnt = array.length; i < cnt; ++i ) {
            if( toConsider[ i ] ) {
                sum += array[ i ];
            }
        }
        return sum;
    }
    
    /**
     * Adds amount across length entries so that the total added is exactly amount: each entry
     * takes the integer share of what is left divided by the entries left, so the remainder lands
     * on the later entries. Example: 10 over 3 entries adds 3, 3, 4.
     */
    private void dispatchAmountEqually( int[] array, int offset, int length, int amount ) {
        int delta = amount;
        
        // Split the delta amount between the remaining entries
        for( int i = 0; i < length; ++i ) {
            int divisor = ( length - i );
            int toAdd = delta / divisor;
            delta -= toAdd;
            array[ offset + i ] += toAdd;
        }
    }
    
    /**
     * Grows (amount > 0) or shrinks (amount < 0) the flexible entries in proportion to their
     * current sizes. Each entry's ratio is taken from the amount still left over the size of the
     * entries not yet visited, so rounding errors carry into the later entries. Example: [100,
     * 50], both flexible, amount 30 gives +20, then 10/50 of 50 = +10, so [120, 60]. The loop
     * repeats while some amount remains and the last pass left some entry above its minimum;
     * without flexible entries it stops at once and the amount stays unspent.
     */
    private void dispatchAmountProportionally( int[] array, boolean[] flexibleColumns, int[] minimumSizes, int amount ) {
        boolean canAdjustColumns = true;
        int remainingAmount = amount;
        int sum, i, cnt;
        
        while( remainingAmount != 0 && canAdjustColumns ) {
            
            // When shrinking, only the flexible columns still above their minimum size take part
            boolean shrinking = remainingAmount < 0;
            
            // Compute the sum of all the flexible columns
            sum = 0;
            for( i = 0, cnt = array.length; i < cnt; ++i ) {
                if( flexibleColumns[ i ] && ( !shrinking || array[ i ] > minimumSizes[ i ] ) ) sum += array[ i ];
            }

            // If the flexible columns have no size yet, give each of them a size of 1
            if( sum == 0 && !shrinking ) {
                // Without this seed, every share array[i] * fillRatio would be 0, so flexible
                // tracks of size 0 could never grow; with a size of 1 each, they then share the
                // rest equally.
                for( i = 0, cnt = array.length; i < cnt; ++i ) {
                    if( flexibleColumns[ i ] ) {
                        array[ i ] = 1;
                        --remainingAmount;
                        ++sum;
                    }
                }
            }

            canAdjustColumns = false;
            int lastAmount = 0;
            
            // Attempt to add the delta proportionally to each of the columns
            for( i = 0, cnt = array.length; i < cnt; ++i ) {
                // When shrinking, entries already at their minimum are skipped, both here and in
                // the sum above.
                if( flexibleColumns[ i ] && sum > 0 && ( !shrinking || array[ i ] > minimumSizes[ i ] ) ) {
                    // Compute the ratio of this column considering the remaining freespace
                    float fillRatio = ( float ) remainingAmount / sum;
                    // Add proportionally the amount to the column
                    int toAdd = Math.round( array[ i ] * fillRatio );
                    // Never shrink a column below its minimum size
                    if( shrinking ) {
                        // Clamping sends the unspent shrink on to the later entries. Example:
                        // [100, 50] with minimums [90, 0] and amount -30: the first share of -20
                        // is clamped to -10, the second entry then gets -20/50 of 50 = -20, giving
                        // [90, 30].
                        toAdd = Math.max( toAdd, minimumSizes[ i ] - array[ i ] );
                    }
                    // Substract the columnSize from the available size
                    sum -= array[ i ];
                    // Substract to the remaining size the added amount
                    remainingAmount -= toAdd;
                    // Add the amount to the column
                    array[ i ] += toAdd;
                    // Indicate to the upper loop that we have adjusted something
                    canAdjustColumns |= array[ i ] > minimumSizes[ i ];
                }
            }

            // Loop again while some amount remains to be distributed
            remainingAmount += lastAmount;
        }
    }
    
    private boolean hasScrollableParent() {
        // Walk up the parents to find the enclosing scroll view
        ViewParent viewPoint = getParent();
        
        // Walks up the ancestors until one decides the result. The two FormController scroll types
        // are tested before ScrollView, so reaching one of them ends the walk with false even
        // where it is also a ScrollView; any other ScrollView gives true, and running out of
        // parents gives false.
        while( viewPoint != null ) {
            if( viewPoint instanceof FormController.VerticalScrollView ||
            	    viewPoint instanceof FormController.HorizontalScrollView) {
                return false;
            } else if( viewPoint instanceof ScrollView ) {
                return true;
            }
            viewPoint = viewPoint.getParent();
        }
        
        return false;
    }
    
    /**
     * Joins the arguments with StringBuilder.append, so numbers and other objects are printed
     * through their string form, and prefixes the result with this grid's node type and id.
     */
    private void log( Object... texts ) {
        StringBuilder stb = new StringBuilder();
        for( Object t : texts ) {
            stb.append( t );
        }
        Log.d( "[CLIENT][WIDGET] GENERO_GRID_LAYOUT - TYPE=", this.getNodeType().getDvmName(), " IDREF=", this.getNodeIdRef(), " - ", stb.toString() );
    }
    
    /**
     * Formats the array as prefix[a, b, c] and sends it through log.
     */
    private void logArray( String prefixText, int[] array ) {
        StringBuilder bld = new StringBuilder();
        bld.append( prefixText );
        bld.append( '[' );
        for( int i = 0; i < array.length; ++ i ) {
            if( i != 0 ) {
                bld.append( ", ");
            }
            bld.append( array[ i ] );
        }
        bld.append( ']' );
        log( bld.toString() );
    }
    
    /**
     * Boolean counterpart of the int logArray.
     */
    private void logArray( String prefixText, boolean[] array ) {
        StringBuilder bld = new StringBuilder();
        bld.append( prefixText );
        bld.append( '[' );
        for( int i = 0; i < array.length; ++ i ) {
            if( i != 0 ) {
                bld.append( ", ");
            }
            bld.append( array[ i ] );
        }
        bld.append( ']' );
        log( bld.toString() );
    }
    
    /**
     * Builds params from XML attributes; the grid-specific fields keep their defaults: row 0,
     * column 0, spans of 1, no flags.
     */
    @Override
    public LayoutParams generateLayoutParams( AttributeSet attributeSet ) {
        return new LayoutParams( this.getContext(), attributeSet );
    }
    
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Defaults to MATCH_PARENT width and WRAP_CONTENT height in the cell at row 0, column 0
        // with spans of 1.
        return new LayoutParams();
    }
    
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams( ViewGroup.LayoutParams layoutParams ) {
        // Used when checkLayoutParams rejects a child's params; only the base width and height are
        // carried over, and the grid fields start at their defaults.
        return new LayoutParams( layoutParams );
    }
    
    @Override
    protected boolean checkLayoutParams( ViewGroup.LayoutParams layoutParams ) {
        return layoutParams instanceof LayoutParams;
    }
    
    /**
     * Runs only for grids created while DEBUG was on. Each child gets a translucent fill and a
     * 5-pixel green outline inset by 5 pixels (6 on an edge at 0); grid lines are drawn at 0 and
     * one pixel before each stored edge, which are running end edges after a measure.
     */
    @Override
    protected void onDraw( Canvas canvas )  {
    	super.onDraw( canvas );
    	
    	if( DEBUG_ITEMS_BG_PAINT != null && DEBUG_ITEMS_PAINT != null ) {
    	    int count = this.getChildCount();
    	    
    	    for( int i = 0; i < count; i++ ) {
    	        View v = this.getChildAt( i );
    	        
    	        int l = v.getLeft();
    	        int t = v.getTop();
    	        int b = v.getBottom();
    	        int r = v.getRight();
    	        
    	        canvas.drawRect( l, t, r, b, DEBUG_ITEMS_BG_PAINT );
    	        canvas.drawRect( l == 0 ? l + 6 : l + 5, t == 0 ? t + 6 : t + 5, r - 5, b - 5, DEBUG_ITEMS_PAINT );
    	    }
    	}
    	
    	if( DEBUG_GRID_PAINT != null && mColumns != null && mRows != null ) {
    		int w = this.getWidth();
    		int h = this.getHeight();
    		
    		canvas.drawLine( 0, 0, 0, h, DEBUG_GRID_PAINT );
    		for( int col : mColumns ) {
    			canvas.drawLine( col - 1, 0, col - 1, h, DEBUG_GRID_PAINT );
    		}
    		
    		canvas.drawLine( 0, 0, w, 0, DEBUG_GRID_PAINT );
    		for( int row : mRows ) {
    			canvas.drawLine( 0, row - 1, w, row - 1, DEBUG_GRID_PAINT );
    		}
    	}
    }
	
	/**
	 * Lets a listener see every event that reaches onInterceptTouchEvent.
	 */
	public void setOnInterceptTouchEventListener( OnTouchListener onTouchListener ) {
	    mOnTouchListener = onTouchListener;
    }
	
    /**
     * While a listener is set, its result is ignored and false is returned, so the grid never
     * intercepts and the children still receive the events.
     */
    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev ) {
        if( mOnTouchListener != null ) {
            mOnTouchListener.onTouch( this, ev );
            return false;
        }
        return super.onInterceptTouchEvent( ev );
    }
	
	/**
	 * Clears the flag and all three paints; grids created while it was on keep calling onDraw,
	 * which then draws nothing because the paints are null.
	 */
	public static void disableDebugGrid() {
	    DEBUG = false;
	    if( DEBUG_GRID_PAINT != null ) {
    		DEBUG_GRID_PAINT = null;
    		DEBUG_ITEMS_PAINT = null;
    		DEBUG_ITEMS_BG_PAINT = null;
	    }
	}
	
	/**
	 * DEBUG is flipped first. When the paints are missing they are created and true is returned;
	 * when they exist, disableDebugGrid turns DEBUG off and false is returned. From the initial
	 * state the calls alternate on and off.
	 */
	public static boolean toggleDebugGrid() {
	    DEBUG = !DEBUG;
	    if( DEBUG_GRID_PAINT == null ) {
	        DEBUG_GRID_PAINT = new Paint();
	        DEBUG_GRID_PAINT.setColor( Color.BLUE );
	        DEBUG_ITEMS_PAINT = new Paint();
	        DEBUG_ITEMS_PAINT.setStyle( Paint.Style.STROKE );
	        DEBUG_ITEMS_PAINT.setStrokeWidth( 5 );
	        DEBUG_ITEMS_PAINT.setColor( Color.GREEN );
	        DEBUG_ITEMS_BG_PAINT = new Paint();
	        DEBUG_ITEMS_BG_PAINT.setStyle( Paint.Style.FILL );
	        DEBUG_ITEMS_BG_PAINT.setColor( Color.argb( 64, 0, 255, 0 ) );
	        return true;
	    } else {
	    	disableDebugGrid();
	        return false;
	    }
	}
	
    /**
     * Per-child cell, span and sizing rules set by the caller, plus the sizes the grid computes
     * during measure. The private size fields are written only by computeWidthSize and
     * computeHeightSize and read by the grid through nested-class access.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Supplies the fixed size used by the DESIRED_SIZE_CAN_SHRINK and DESIRED_SIZE_FIXED
         * policies; without a callback the fixed size is 0.
         */
        public interface SizeCallback {
            int computeFixedBounds( View view );
        }

        /**
         * Bit sets built from the constants below: IS_STRETCHABLE and IS_SPACER decide
         * flexibility, the DESIRED_SIZE_* bits pick the applySizePolicy branch, and
         * WANT_STRETCH_TO_END affects the minimal sums.
         */
        public int widthFlags = 0;
        public int heightFlags = 0;
        public int row = 0;
        public int column = 0;
        public int rowSpan = 1;
        public int columnSpan = 1;

        /**
         * Lower bounds: they raise the desired sizes and set the floor below which
         * dispatchAmountProportionally never shrinks a track.
         */
        public int minimumWidth = 0;
        public int minimumHeight = 0;
        public SizeCallback fixedWidthCallback;
        public SizeCallback fixedHeightCallback;
        /**
         * Passed to Gravity.apply to place the child inside its cell at its stored measured size.
         */
        public int gravity = 0;

        public AbstractNode.NodeType nodeType = null;
        public SizeAttribute widthSize = null;
        public SizeAttribute heightSize = null;

        /**
         * A stretchable child makes its tracks flexible and overrides spacers; spacers make their
         * tracks flexible only when no child in the grid is stretchable.
         */
        public static final int IS_STRETCHABLE = 0x10;
        public static final int IS_SPACER = 0x20;
        
        /**
         * The applySizePolicy branches are tested in a fixed order, so when several bits are set
         * the first matching branch wins.
         */
        public static final int DESIRED_SIZE_CAN_SHRINK   = 0x01;
        public static final int DESIRED_SIZE_CAN_GROW     = 0x02;
        public static final int DESIRED_SIZE_KEEP_INITIAL = 0x04;
        public static final int DESIRED_SIZE_FIXED        = 0x08;
        
        /**
         * For a child that ends its row (width) or its column (height), the minimal sums count
         * only its minimum size.
         */
        public static final int WANT_STRETCH_TO_END = 0x100;
        
        /**
         * Marks a size not yet computed; every cached size starts with it.
         */
        private static final int INVALID_SIZE = -1;
        
        private int initialWidth = LayoutParams.INVALID_SIZE;
        private int initialHeight = LayoutParams.INVALID_SIZE;
        private int desiredWidth = LayoutParams.INVALID_SIZE;
        private int desiredHeight = LayoutParams.INVALID_SIZE;
        private int measuredWidth = LayoutParams.INVALID_SIZE;
        private int measuredHeight = LayoutParams.INVALID_SIZE;
        
        private int firstDesiredHeight = LayoutParams.INVALID_SIZE;
        
        public LayoutParams() {
            super( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        }
        
        public LayoutParams( Context context, AttributeSet attributeSet ) {
            super( context, attributeSet );
        }
        
        public LayoutParams( ViewGroup.LayoutParams layoutParams ) {
            super( layoutParams );
        }
        
        boolean isWidthStretchable() {
            return ( widthFlags & IS_STRETCHABLE ) != 0;
        }
        
        boolean isHeightStretchable() {
            return ( heightFlags & IS_STRETCHABLE ) != 0;
        }
        
        boolean isWidthSpacer() {
            return ( widthFlags & IS_SPACER ) != 0;
        }
        
        boolean isHeightSpacer() {
            return ( heightFlags & IS_SPACER ) != 0;
        }
        
        boolean wantStretchToEndOnWidth() {
            return ( widthFlags & WANT_STRETCH_TO_END ) != 0;
        }
        
        boolean wantStretchToEndOnHeight() {
            return ( heightFlags & WANT_STRETCH_TO_END ) != 0;
        }
        
        /**
         * Picks the desired size by precedence: shrink and grow together give measured; shrink
         * alone gives min(fixed, measured); grow alone gives measured; then fixed; then initial;
         * no bits give 0. Example: shrink with fixed 120 gives 120 for measured 150 and 90 for
         * measured 90. Callers raise the result to the minimum size.
         */
        private int applySizePolicy( int sizeFlags, int initial, int measured, int fixed ) {
            int finalSize = 0;
            if( ( sizeFlags & ( DESIRED_SIZE_CAN_SHRINK | DESIRED_SIZE_CAN_GROW ) ) == ( DESIRED_SIZE_CAN_SHRINK | DESIRED_SIZE_CAN_GROW ) ) {
                finalSize = measured;
            } else if( ( sizeFlags & DESIRED_SIZE_CAN_SHRINK ) != 0 ) {
                finalSize = Math.min( fixed, measured );
            } else if( ( sizeFlags & DESIRED_SIZE_CAN_GROW ) != 0 ) {
                finalSize = measured;
            } else if( ( sizeFlags & DESIRED_SIZE_FIXED ) != 0 ) {
                finalSize = fixed;
            } else if( ( sizeFlags & DESIRED_SIZE_KEEP_INITIAL ) != 0 ) {
                finalSize = initial;
            }
            return finalSize;
        }
        
        /**
         * Reads the width from the child's latest measure, which in onMeasure is the unconstrained
         * one. Until the grid's initial measures are done, that width also becomes the initial
         * width. Example: DESIRED_SIZE_FIXED with a callback returning 200 and minimumWidth 50
         * gives a desired width of 200.
         */
        private void computeWidthSize( GeneroGridLayout pgrid, View pview ) {
            measuredWidth = pview.getMeasuredWidth();
            if( !pgrid.isInitialMeasuresDone() ) {
                initialWidth = measuredWidth;
            }
            
            int fixedSize = fixedWidthCallback != null ? fixedWidthCallback.computeFixedBounds( pview ) : 0;
            desiredWidth = applySizePolicy( widthFlags, initialWidth, measuredWidth, fixedSize );
            desiredWidth = Math.max( desiredWidth, minimumWidth );
            
            if( DEBUG ) {
                pgrid.log( String.format( Locale.US, "%s, p(%d+%d) g(%d) m(%d) d(%d) i(%d) wf=%d",
                    pview.getClass().getName(), this.column, this.columnSpan, fixedSize, pview.getMeasuredWidth(), desiredWidth, initialWidth, widthFlags ) );
            }
        }
        
        /**
         * Height counterpart of computeWidthSize, called after the child was measured at its cell
         * width. It also records the first desired height computed, once.
         */
        private void computeHeightSize( GeneroGridLayout pgrid, View pview ) {
            measuredHeight = pview.getMeasuredHeight();
            if( !pgrid.isInitialMeasuresDone() ) {
                initialHeight = measuredHeight;
            }
            
            int fixedSize = fixedHeightCallback != null ? fixedHeightCallback.computeFixedBounds( pview ) : 0;
            desiredHeight = applySizePolicy( heightFlags, initialHeight, measuredHeight, fixedSize );
            desiredHeight = Math.max( desiredHeight, minimumHeight );
            
            if( firstDesiredHeight == INVALID_SIZE ) {
                firstDesiredHeight = desiredHeight;
            }
            
            if( DEBUG ) {
                pgrid.log( String.format( Locale.US, "%s, p(%d+%d) g(%d) m(%d) d(%d) i(%d) hf=%d",
                    pview.getClass().getName(), this.row, this.rowSpan, fixedSize, pview.getMeasuredHeight(), desiredHeight, initialHeight, heightFlags ) );
            }
        }
    }
}
