/*
 * Holds the tag list and the picked tag in fields that subclasses read when building SQL.
 * GOSQLiteCursorLoader puts getTagFilter() into the query and getTagFilterArgs() among its
 * arguments, so the two must agree on how many placeholders there are.
 */
package com.allevan.android.goevent.goframework.tag;

import com.allevan.android.goevent.goframework.manager.GOTagManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags a schedule screen offers to filter on, the one picked, and the SQL condition that keeps
 * the rows carrying it. The condition replaces ##TAG_FILTER## in the screen's query.
 */
public abstract class AbstractScheduleTagFormatter {

   public interface OnTagFormatterListener {
      void onTagFormatterInitialized(ListTagFormatter tagFormatter);
   }

   /**
    * getTagList() returns this list itself, so callers that fill it change this formatter.
    */
   protected final List<GOTagManager.Tag> tagList = new ArrayList<>();
   protected GOTagManager.Tag selectedTag;

   public List<GOTagManager.Tag> getTagList() {
      return tagList;
   }

   /** Null shows every row. */
   public void setSelectedTag(GOTagManager.Tag tag) {
      selectedTag = tag;
   }

   /** The condition ("AND ...", with ? for each argument), or "" for none. */
   public abstract String getTagFilter();

   public abstract String[] getTagFilterArgs();
}
