/*
 * Runs MovieRepository and UpdateManager against the API stub that StubRule starts fresh for each
 * test. The tests cover paging, combined search filters, lookup by id, view counting and the
 * update check. A view counted in one test does not carry into the next, since each test gets a
 * new stub.
 */
package com.example.xfim

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xfim.data.Movie
import com.example.xfim.data.UpdateManager
import com.example.xfim.data.network.MovieRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MovieRepositoryTest {
    @get:Rule val stub = StubRule()
    private val repository = MovieRepository()

    @Test
    fun pagesFollowEachOtherAndOnePastTheEndIsEmpty() = runBlocking {
        val first = repository.getHomeMovies(1, 15)
        val second = repository.getHomeMovies(2, 15)
        assertEquals(15, first.size)
        assertEquals(5, second.size)
        // The two pages must give ids 1 to 20 in order. Page 2 skips the first 15 and leaves 5;
        // page 3 would skip 30, so it is empty.
        assertEquals((1..20).toList(), (first + second).map { it.id })
        assertTrue(repository.getHomeMovies(3, 15).isEmpty())
    }

    @Test
    fun searchCombinesTextGenreAndYear() = runBlocking {
        fun ids(movies: List<Movie>) = movies.map { it.id }
        assertEquals(listOf(2, 4, 11, 17), ids(repository.searchMovies(genre = "Thriller", page = 1, pageSize = 15)))
        assertEquals(listOf(2, 17), ids(repository.searchMovies(genre = "Thriller", year = 2023, page = 1, pageSize = 15)))
        assertEquals(listOf(17), ids(repository.searchMovies("ecou", "Thriller", 2023, 1, 15)))
        // Paging comes after filtering: page 2 of size 1 skips thriller id 2 and keeps only 4.
        assertEquals(listOf(4), ids(repository.searchMovies(genre = "Thriller", page = 2, pageSize = 1)))
    }

    @Test
    fun anUnknownIdGivesNull() = runBlocking {
        assertNull(repository.getMovie(999))
        assertEquals("Cursa", repository.getMovie(19)?.title)
    }

    @Test
    fun incrementViewRaisesTheCount() = runBlocking {
        val before = repository.getMovie(3)!!.views
        // The reply carries the raised count, and a fresh read must match it, so the server keeps
        // the count rather than only echoing it.
        assertEquals(before + 1, repository.incrementView(3).views)
        assertEquals(before + 1, repository.getMovie(3)!!.views)
    }

    @Test
    fun checkForUpdateOffersOnlyANewerVersion() = runBlocking {
        val updateManager = UpdateManager(stub.context)
        // The stub offers version 1, the installed one, so there is no update. Offering 2 yields
        // one. With the server stopped, the check must give null rather than fail.
        assertNull(updateManager.checkForUpdate())
        stub.offerVersion(2)
        assertEquals("1.1", updateManager.checkForUpdate()?.versionName)
        stub.server.stop()
        assertNull(updateManager.checkForUpdate())
    }
}
