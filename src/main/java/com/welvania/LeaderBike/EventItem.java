/*
 * Keys for the per-item views in a widget row, which getEventItemViewId resolves by name.
 */
package com.welvania.LeaderBike;

enum EventItem
{
  EVENT_TITLE,
  EVENT_TITLE_WITH_MEMO,
  EVENT_MEMO,
  EVENT_COLOR,
  EVENT_START,
  EVENT_END,
  EVENT_ALL,
}
