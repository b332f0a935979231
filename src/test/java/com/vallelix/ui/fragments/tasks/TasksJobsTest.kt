package com.vallelix.ui.fragments.tasks

import android.view.View
import android.widget.CheckBox
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.MainActivity
import nl.vallelix.socrates.R
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class TasksJobsTest {
    private fun tasksTab(): MainActivity {
        val main = AppFlow.show<MainActivity>(MainActivity.getStartIntent(AppFlow.app))
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.tasksScreen
        AppFlow.waitForText(main, TASK)
        return main
    }

    /** The check box in the row that shows [TASK]. */
    private fun checkBox(main: MainActivity): CheckBox {
        var row: View = AppFlow.find<android.widget.TextView>(main.window.decorView) { it.text.toString() == TASK }!!
        while (AppFlow.find<CheckBox>(row) == null) row = row.parent as View
        return AppFlow.find(row)!!
    }

    @Test
    fun taskIsMarkedCompleteAndOngoingAgain() {
        AppFlow.openMain()
        val main = tasksTab()
        checkBox(main).performClick()
        // a fresh screen reads the task back from the backend
        val again = tasksTab()
        AppFlow.idleUntil("the task shown completed") { checkBox(again).isChecked }
        checkBox(again).performClick()
        val third = tasksTab()
        AppFlow.idleUntil("the task shown ongoing") { !checkBox(third).isChecked }
    }

    companion object {
        private const val TASK = "Send the monthly sales report"
    }
}
