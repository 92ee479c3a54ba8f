package com.torvevia.android.carbcounter;

/**
 * Called on the UI thread, from the task's onPostExecute.
 */
public interface CheckUserHasOrderedQuickStartKitListener {
	/**
	 * Call back called from {@code CheckUserHasOrderedQuickStartKitAsyncTask} when it completes successfully
	 * 
	 * @param hasOrderedKit the "HasFreeKit" value returned by the server
	 */
	public void onCheckedUserHasOrderedQuickStartKit(int hasOrderedKit);
}
