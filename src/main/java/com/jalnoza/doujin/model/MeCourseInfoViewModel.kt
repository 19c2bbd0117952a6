/*
 * Adds nothing to AppViewModel and holds no state or calls of its own.
 */
package com.jalnoza.doujin.model

import com.jalnoza.doujin.app.AppViewModel

class MeCourseInfoViewModel : AppViewModel() {

}
