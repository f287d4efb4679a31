// Stand-in for work-runtime-ktx's OneTimeWorkRequestBuilder (androidx.work:work-runtime-ktx is not
// served at 2.3.4, the work-runtime version used): a OneTimeWorkRequest.Builder for worker W.
package androidx.work

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)
