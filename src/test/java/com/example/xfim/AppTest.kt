package com.example.xfim

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheFiveTabs() {
        stub.launch()
        for (tab in listOf("Acasă", "Exploră", "TV", "Bibliotecă", "Setări")) {
            compose.waitForText(tab)
            compose.onNodeWithText(tab).assertIsDisplayed()
        }
    }
}
