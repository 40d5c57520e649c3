/*
 * Retrofit calls of the My Day backend. The user-scoped endpoints return counts or lists of links,
 * and the @Url calls fetch each linked alert, task or category by the href found in those lists.
 */
package co.galvania.android.myday.api

import co.galvania.android.myday.api.model.AlertModel
import co.galvania.android.myday.api.model.MyTaskModel
import co.galvania.android.myday.api.model.TaskLinksResponse
import co.galvania.android.myday.api.model.TasksCountResponse
import co.galvania.android.myday.api.model.taskPublication.CategoryModel

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** My Day REST API; tasks, alerts and categories are fetched by their absolute links. */
interface IMyDayService {
    @GET("api/myday/users/{uuid}/tasks/count")
    fun getTasksCount(@Path("uuid") userUuid: String, @Query("status") statuses: String): Observable<TasksCountResponse>

    @GET("api/myday/users/{uuid}/alerts")
    fun getAlerts(@Path("uuid") userUuid: String): Observable<TaskLinksResponse>

    @GET("api/myday/users/{uuid}/tasks")
    fun getTasks(
        @Path("uuid") userUuid: String,
        @Query("status") statuses: String,
        @Query("type") type: String
    ): Observable<TaskLinksResponse>

    /**
     * The href replaces the path, and an absolute href also replaces the base URL.
     */
    @GET
    fun getSingleAlert(@Url href: String): Observable<AlertModel>

    @GET
    fun getSingleTask(@Url href: String): Observable<MyTaskModel>

    @GET
    fun getCategory(@Url href: String): Observable<CategoryModel>
}
