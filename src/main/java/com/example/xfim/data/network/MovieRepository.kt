/*
 * Defines the Retrofit interface for the catalogue API and a repository that calls it and maps
 * replies into the app's Movie model. Every request goes to the same path, with the action query
 * fixed by its annotation. The repository's methods unwrap the items lists and convert each
 * MovieDto with toMovie. One lazily built client lives in the companion object and is shared by
 * every repository instance and by anything else that reads MovieRepository.api.
 */
package com.example.xfim.data.network

import com.example.xfim.BuildConfig
import com.example.xfim.data.Movie
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/** The API: one endpoint whose action parameter names the request. */
interface XfimApi {
    @GET("api?action=home")
    suspend fun home(@Query("page") page: Int, @Query("limit") limit: Int): HomeResponse

    @GET("api?action=featured")
    suspend fun featured(): FeaturedResponse

    /**
     * Retrofit leaves out a query parameter whose value is null, so a search with only a genre
     * sends no q and no year.
     */
    @GET("api?action=search")
    suspend fun search(
        @Query("q") query: String?,
        @Query("genre") genre: String?,
        @Query("year") year: Int?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): HomeResponse

    /**
     * Wrapped in Response so that getMovie sees a 404 as a status code instead of receiving an
     * HttpException.
     */
    @GET("api?action=movie")
    suspend fun movie(@Query("id") id: Int): Response<MovieDto>

    @GET("api?action=years")
    suspend fun years(): ItemsResponse<Int>

    @GET("api?action=increment_view")
    suspend fun incrementView(@Query("id") id: Int): IncrementViewResponse

    @GET("api?action=channels")
    suspend fun channels(): ItemsResponse<ChannelDto>

    @GET("api?action=update")
    suspend fun update(): UpdateDto
}

/** Reads the catalogue from the API; network failures reach the caller as exceptions. */
class MovieRepository {
    private val api = MovieRepository.api

    suspend fun getHomeMovies(page: Int, limit: Int): List<Movie> =
        api.home(page, limit).items.map { it.toMovie() }

    suspend fun getFeaturedMovies(): List<Movie> = api.featured().items.map { it.toMovie() }

    suspend fun searchMovies(
        query: String? = null,
        genre: String? = null,
        year: Int? = null,
        page: Int,
        pageSize: Int
    ): List<Movie> = api.search(query, genre, year, page, pageSize).items.map { it.toMovie() }

    /** Null when the server does not know the id (404). */
    suspend fun getMovie(id: Int): Movie? {
        val response = api.movie(id)
        // The 404 check comes first; any other non-2xx code is thrown, and a 2xx reply with no
        // body also yields null.
        if (response.code() == 404) return null
        if (!response.isSuccessful) throw HttpException(response)
        return response.body()?.toMovie()
    }

    suspend fun getAvailableYears(): List<Int> = api.years().items

    suspend fun incrementView(id: Int): IncrementViewResponse = api.incrementView(id)

    suspend fun getChannels(): List<ChannelDto> = api.channels().items

    companion object {
        /** One client for the whole app, at the base URL that BuildConfig carries. */
        val api: XfimApi by lazy {
            Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)
                .addConverterFactory(
                    MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build())
                )
                .build()
                .create(XfimApi::class.java)
        }
    }
}

fun MovieDto.toMovie() = Movie(
    id = id,
    title = title,
    posterUrl = posterUrl,
    backdropUrl = backdropUrl,
    imdbRating = imdbRating,
    imdbId = imdbId,
    tmdbId = tmdbId,
    releaseYear = releaseYear,
    genres = genres,
    overview = overview,
    durationMinutes = durationMinutes,
    videoUrl = videoUrl,
    subsUrl = subsUrl,
    trailerUrl = trailerUrl,
    views = views
)
