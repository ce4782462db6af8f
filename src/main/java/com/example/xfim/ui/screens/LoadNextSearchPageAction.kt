/*
 * Callable wrapper that asks HomeViewModel to load the next search page.
 */
package com.example.xfim.ui.screens

class LoadNextSearchPageAction(private val homeViewModel: HomeViewModel) : () -> Unit {
    override fun invoke() {
        homeViewModel.loadNextSearchPage()
    }
}
