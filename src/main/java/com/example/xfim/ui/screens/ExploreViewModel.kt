/*
 * Backs an explore screen that pages through movies filtered by an optional genre and year,
 * exposing the results, loading, error and end-of-list flags as state flows. Construction reads
 * the initial filters from the navigation arguments, then starts loading the years, loading the
 * first page and collecting the ids of finished movies. Changing a filter or retrying cancels any
 * running request and restarts from page one. loadNextPage appends the following page, and it is
 * ignored while a request runs or after an empty page. currentPage and loadJob are shared by all
 * of these paths.
 */
package com.example.xfim.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.xfim.data.GenreDataSource
import com.example.xfim.data.Movie
import com.example.xfim.data.PlaybackPositionManager
import com.example.xfim.data.network.MovieRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExploreViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    private val movieRepository = MovieRepository()
    private val playbackPositionManager = PlaybackPositionManager(application)

    private val _movies = MutableStateFlow<List<Movie>>(emptyList())
    val movies = _movies.asStateFlow()
    /**
     * Computed once at construction as plain genre names, not as a flow.
     */
    val genres = GenreDataSource.genres.map { it.name }

    private val _years = MutableStateFlow<List<Int>>(emptyList())
    val years: StateFlow<List<Int>> = _years.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    private val _allMoviesLoaded = MutableStateFlow(false)
    val allMoviesLoaded = _allMoviesLoaded.asStateFlow()

    /**
     * The next page to request. It advances only after a non-empty page, so a failed request asks
     * for the same page again.
     */
    private var currentPage = 1
    /**
     * Kept so that a new load can cancel the one still running.
     */
    private var loadJob: Job? = null

    // Observăm lista de ID-uri a filmelor vizualizate complet
    private val _finishedMovieIds = MutableStateFlow<Set<String>>(emptySet())
    val finishedMovieIds: StateFlow<Set<String>> = _finishedMovieIds.asStateFlow()

    private val _selectedGenre = MutableStateFlow<String?>(null)
    val selectedGenre = _selectedGenre.asStateFlow()

    private val _selectedYear = MutableStateFlow<Int?>(null)
    val selectedYear = _selectedYear.asStateFlow()

    init {
        // Citim parametrii de navigare
        val genreArg: String? = savedStateHandle["genre"]

        // Citim anul ca Integer și convertim -1 la null la intrare
        val yearArgInt: Int? = savedStateHandle["year"]
        val initialYear: Int? = if (yearArgInt == -1) {
            null
        } else {
            yearArgInt
        }

        // Both filters are set before loadMovies, because the first request reads them from these
        // flows.
        _selectedGenre.value = genreArg
        _selectedYear.value = initialYear

        loadYears()
        loadMovies(isInitialLoad = true)

        observeFinishedMovies()
    }

    private fun observeFinishedMovies() {
        viewModelScope.launch {
            // Collects for the lifetime of viewModelScope and mirrors every set the manager emits.
            playbackPositionManager.finishedMovieIds.collect {
                _finishedMovieIds.value = it
            }
        }
    }

    private fun loadYears() {
        viewModelScope.launch {
            try {
                val availableYears = movieRepository.getAvailableYears()
                // If the list is empty or the call throws, the fallback is the years 2026 down to
                // 1986, newest first, 41 entries.
                _years.value = if (availableYears.isEmpty()) (1986..2026).toList().reversed() else availableYears
            } catch (e: Exception) {
                _years.value = (1986..2026).toList().reversed()
            }
        }
    }

    private fun loadMovies(isInitialLoad: Boolean) {
        // Skips a next page while a request is running, and stops paging after an empty page; an
        // initial load cancels a running request and goes through even when all movies were loaded.
        if (!isInitialLoad && (_isLoading.value || _allMoviesLoaded.value)) return

        // Cancelling first keeps a single request writing to _movies, so results from an old
        // filter cannot land after a new one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            // The reset runs inside the new coroutine, so the list is cleared only after the
            // previous job has been cancelled.
            if (isInitialLoad) {
                currentPage = 1
                _movies.value = emptyList()
                _allMoviesLoaded.value = false
            }

            try {
                val loadedMovies = movieRepository.searchMovies(
                    query = null,
                    genre = _selectedGenre.value,
                    year = _selectedYear.value,
                    page = currentPage,
                    pageSize = PAGE_SIZE
                )

                if (loadedMovies.isNotEmpty()) {
                    // Pages are appended. Two pages of 15 followed by an empty page leave 30
                    // movies, currentPage at 3 and allMoviesLoaded true.
                    _movies.value += loadedMovies
                    currentPage++
                } else {
                    _allMoviesLoaded.value = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            }
            // Reached after either a success or a handled error, which re-enables loadNextPage.
            _isLoading.value = false
        }
    }

    fun onGenreSelected(genre: String?) {
        _selectedGenre.value = genre
        loadMovies(isInitialLoad = true)
    }

    fun onYearSelected(year: Int?) {
        _selectedYear.value = year
        loadMovies(isInitialLoad = true)
    }

    fun loadNextPage() {
        loadMovies(isInitialLoad = false)
    }

    fun retry() {
        loadMovies(isInitialLoad = true)
    }

    companion object {
        /**
         * Sent with every search. A shorter page does not end paging; only an empty page does.
         */
        private const val PAGE_SIZE = 15
    }
}
