/*
 * Drives the home screen: it loads paged home movies, paged search results, featured movies and a
 * continue-watching list from the movie repository and the playback position store, and exposes
 * each one as a read-only StateFlow. Both paged lists work the same way. A first call fetches page
 * 1 and sets the next page to 2, and later calls append pages until a short first page or an empty
 * later page marks the list complete. One shared isLoading flag gates both pagers. Loader
 * exceptions become one fixed error message, except featured-movie failures, which are ignored.
 */
package com.example.xfim.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.xfim.data.Movie
import com.example.xfim.data.PlaybackPositionManager
import com.example.xfim.data.WatchProgress
import com.example.xfim.data.network.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Sets how many items each request asks for. It is also the cutoff: a first page with
         * fewer than 15 items means there is nothing more to fetch.
         */
        private const val PAGE_SIZE = 15
    }

    private val movieRepository = MovieRepository()
    private val playbackPositionManager = PlaybackPositionManager(application)

    private val _movies = MutableStateFlow<List<Movie>>(emptyList())
    val movies = _movies.asStateFlow()
    /**
     * Holds the next home page to request. It stays 1 until the first page arrives and is raised
     * after each non-empty append.
     */
    private var homeCurrentPage = 1

    // Un flag pentru a ști când am terminat de încărcat toate filmele.
    private val _allHomeMoviesLoaded = MutableStateFlow(false)
    val allHomeMoviesLoaded = _allHomeMoviesLoaded.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Movie>>(emptyList())
    val searchResults = _searchResults.asStateFlow()
    /**
     * Holds the query that loadNextSearchPage reuses. Null means no search is active, so paging
     * does nothing.
     */
    private var currentSearchQuery: String? = null
    private var searchCurrentPage = 1

    // Flag pentru rezultatele căutării.
    private val _allSearchResultsLoaded = MutableStateFlow(false)
    val allSearchResultsLoaded = _allSearchResultsLoaded.asStateFlow()

    private val _featuredMovies = MutableStateFlow<List<Movie>>(emptyList())
    val featuredMovies = _featuredMovies.asStateFlow()

    /**
     * Pairs each movie with its stored progress. Progress entries whose movie lookup returns null
     * are left out.
     */
    private val _watchProgressList = MutableStateFlow<List<Pair<Movie, WatchProgress>>>(emptyList())
    val watchProgressList = _watchProgressList.asStateFlow()

    /**
     * Shared by home and search loading. While it is true, both next-page methods return without
     * fetching.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    private val _finishedMovieIds = MutableStateFlow<Set<String>>(emptySet())
    val finishedMovieIds = _finishedMovieIds.asStateFlow()

    /**
     * Each loader launches its own coroutine, so none waits for the one before it to finish.
     */
    init {
        loadInitialHomeMovies() // Încarcă doar prima pagină.
        loadFeaturedMovies()
        loadWatchProgress()
        observeFinishedMovies()
    }

    private fun observeFinishedMovies() {
        viewModelScope.launch {
            // Copies every emission of the manager's set into a local StateFlow for as long as
            // viewModelScope lives.
            playbackPositionManager.finishedMovieIds.collect { ids ->
                _finishedMovieIds.value = ids
            }
        }
    }

    private fun loadFeaturedMovies() {
        viewModelScope.launch {
            try {
                // On failure the catch below does nothing, so featuredMovies keeps its previous
                // value, which is empty at startup.
                val featured = movieRepository.getFeaturedMovies()
                _featuredMovies.value = featured
            } catch (e: Exception) { }
        }
    }

    // Încarcă doar prima pagină.
    private fun loadInitialHomeMovies() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val initialMovies = movieRepository.getHomeMovies(1, PAGE_SIZE)
                _movies.value = initialMovies
                // Moving to page 2 is harmless even when the first page was short, because the
                // flag set below then blocks any further paging.
                homeCurrentPage = 2 // Setăm pagina următoare pentru a fi gata.
                // Dacă prima pagină are mai puțin de PAGE_SIZE, înseamnă că nu mai sunt altele.
                if (initialMovies.size < PAGE_SIZE) {
                    _allHomeMoviesLoaded.value = true
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            }
            // Reached after both success and a caught failure, so an exception does not leave
            // isLoading stuck at true.
            _isLoading.value = false
        }
    }

    fun loadNextHomePage() {
        // Nu încărca dacă ne aflăm deja în proces de încărcare sau dacă totul e încărcat.
        if (_isLoading.value || _allHomeMoviesLoaded.value) return

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val newMovies = movieRepository.getHomeMovies(homeCurrentPage, PAGE_SIZE)
                // Later pages stop only on an empty result, not a short one. For example, if page
                // 2 returns 7 items, they are appended and the next page becomes 3. The next call
                // then fetches page 3, gets an empty list and only then sets the loaded flag.
                if (newMovies.isNotEmpty()) {
                    _movies.value = _movies.value + newMovies
                    homeCurrentPage++
                } else {
                    // S-a terminat! Am primit o listă goală.
                    _allHomeMoviesLoaded.value = true
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            }
            _isLoading.value = false
        }
    }

    /**
     * A blank query clears the results and the active query but leaves allSearchResultsLoaded
     * unchanged. The next non-blank query resets it.
     */
    fun search(query: String) {
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            currentSearchQuery = null
            return
        }

        currentSearchQuery = query
        // The page and flag are reset before launching, so a new query never continues from the
        // previous query's page count.
        searchCurrentPage = 1
        _allSearchResultsLoaded.value = false // Reset state înainte de o nouă căutare.

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val results = movieRepository.searchMovies(
                    query, null, null,
                    1, PAGE_SIZE
                )
                _searchResults.value = results
                // Same scheme as the home list: page 2 comes next, and a first page of fewer than
                // 15 results ends paging at once.
                searchCurrentPage = 2
                if (results.size < PAGE_SIZE) {
                    _allSearchResultsLoaded.value = true
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            }
            _isLoading.value = false
        }
    }

    fun loadNextSearchPage() {
        // Without an active query there is nothing to continue, so it returns early.
        val query = currentSearchQuery ?: return
        if (_isLoading.value || _allSearchResultsLoaded.value) return

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val newResults = movieRepository.searchMovies(
                    query, null, null,
                    searchCurrentPage, PAGE_SIZE
                )
                if (newResults.isNotEmpty()) {
                    _searchResults.value = _searchResults.value + newResults
                    searchCurrentPage++
                } else {
                    _allSearchResultsLoaded.value = true
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            }
            _isLoading.value = false
        }
    }

    /**
     * Looks up movies one at a time, in the order of the stored progress list. If any lookup
     * throws, the whole rebuild is abandoned and the previous list stays.
     */
    fun loadWatchProgress() {
        viewModelScope.launch {
            try {
                val progressList = playbackPositionManager.getWatchProgressList()
                val moviesWithProgress = mutableListOf<Pair<Movie, WatchProgress>>()
                progressList.forEach { progress ->
                    movieRepository.getMovie(progress.movieId)?.let { movie ->
                        moviesWithProgress.add(Pair(movie, progress))
                    }
                }
                _watchProgressList.value = moviesWithProgress
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            }
        }
    }

    /**
     * The reload runs only after deletePosition has been called, so it reads the store after the
     * entry was removed.
     */
    fun deleteWatchProgress(movieId: Int) {
        viewModelScope.launch {
            playbackPositionManager.deletePosition(movieId)
            loadWatchProgress()
        }
    }

    /**
     * Re-runs the three startup loaders. The finished-ids collector from init is not restarted
     * because it is still collecting.
     */
    fun retry() {
        loadInitialHomeMovies()
        loadFeaturedMovies()
        loadWatchProgress()
    }
}
