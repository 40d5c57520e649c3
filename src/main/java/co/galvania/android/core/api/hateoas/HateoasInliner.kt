package co.galvania.android.core.api.hateoas

/** Inliner of HATEOAS links; a dependency of UserProvider with no members in use. */
class HateoasInliner
