/*
 * Callable wrapper that asks HomeViewModel to load the next home page.
 */
package com.example.xfim.ui.screens

class LoadNextHomePageAction(private val homeViewModel: HomeViewModel) : () -> Unit {
    override fun invoke() {
        homeViewModel.loadNextHomePage()
    }
}
