// Default AngularJS locale, used when no angular-locale_<language>.js exists.
if (typeof angular !== 'undefined') {
    angular.module("ngLocale", [], ["$provide", function ($provide) {
        $provide.value("$locale", {"id": "en"});
    }]);
}
