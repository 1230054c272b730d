/*
 * Walks every descendant of a starting view depth-first, returning each parent before its children
 * but never the starting view itself. A stack of frames holds the path from the start down to the
 * view returned last. hasMoreElements scans that stack and nextElement advances it, so callers
 * should check hasMoreElements before each nextElement.
 */
package com.brimevio.valor;

import android.view.View;
import android.view.ViewGroup;

import java.util.Enumeration;
import java.util.Stack;

public class ViewHierarchyEnumerator implements Enumeration<View> {
    View mSentinel;

    /**
     * The top frame belongs to the view returned last; the frames below it are its ancestors, back
     * to the start view.
     */
    Stack<Frame> mFrames;

    /**
     * Create a hierarchy enumerator starting at particular view.
     */
    ViewHierarchyEnumerator(View start) {
        Frame f = new Frame();
        mFrames = new Stack<Frame>();
        if (ViewGroup.class.isInstance(start)) {
            f.mGroup = (ViewGroup) start;
            f.mChildIter = 0;
        } else {
            f.mView = start;
            f.mChildIter = -1;
        }

        mFrames.add(f);
    }

    /**
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements() {
        if (mFrames.size() < 1)
            return false;

        // Any frame for a group that still has unvisited children means more views remain, even
        // when the top frame is a finished leaf.
        for (int i = mFrames.size()-1;i>=0;i--) {
            Frame f = mFrames.get(i);
            if (f.mGroup != null) {
                if (f.mChildIter < f.mGroup.getChildCount()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @see java.util.Enumeration#nextElement()
     */
    public View nextElement() {
        Frame current = mFrames.peek();
        View ret;
        
        // For example, a start group holding A (which holds C) and then B yields A, C, B.
        if (current.mGroup != null) {
            if (current.mChildIter < current.mGroup.getChildCount()) {
                ret = current.mGroup.getChildAt(current.mChildIter++);
                Frame frame = new Frame();
                if (ViewGroup.class.isInstance(ret)) {
                    frame.mChildIter = 0;
                    frame.mGroup = (ViewGroup) ret;
                } else {
                    frame.mView = ret;
                }
                mFrames.push(frame);
            } else {
                mFrames.pop();
                ret = nextElement();
            }
        } else {
            // A leaf frame has no children, so drop it and continue from its parent's next child.
            mFrames.pop();
            ret = nextElement();
        }
        return ret;
    }

    class Frame {
        ViewGroup mGroup = null;
        View mView = null;
        int mChildIter = -1;
    }
}
