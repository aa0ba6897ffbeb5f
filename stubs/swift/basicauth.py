# Stand-in for the storage service used by the tests and the example:
# a paste filter for the Swift proxy that trades HTTP Basic credentials
# for a tempauth token (Swift itself accepts no Basic auth).
# Put it before tempauth (and before bulk, whose sub-requests keep only
# X-Auth-Token):  [filter:basicauth] paste.filter_factory = basicauth:filter_factory
import base64
import binascii

from swift.common.swob import HTTPUnauthorized, Request
from swift.common.wsgi import make_subrequest


class BasicAuth(object):
    def __init__(self, app, conf):
        self.app = app
        self.auth_path = conf.get('auth_path', '/auth/v1.0')

    def __call__(self, env, start_response):
        header = env.get('HTTP_AUTHORIZATION', '')
        path = env.get('PATH_INFO', '')
        parts = path.split('/')
        if (not header.lower().startswith('basic ')
                or 'HTTP_X_AUTH_TOKEN' in env
                or len(parts) < 3 or parts[1] != 'v1' or not parts[2]):
            return self.app(env, start_response)
        account = parts[2]
        token = self.get_token(env, account, header[6:].strip())
        if not token:
            req = Request(env)
            resp = HTTPUnauthorized(request=req, headers={
                'WWW-Authenticate': 'Basic realm="%s"' % account})
            return resp(env, start_response)
        del env['HTTP_AUTHORIZATION']
        env['HTTP_X_AUTH_TOKEN'] = token
        return self.app(env, start_response)

    def get_token(self, env, account, b64):
        try:
            # WSGI strings are latin-1 decoded bytes
            creds = base64.b64decode(b64, validate=True).decode('latin-1')
        except (binascii.Error, ValueError):
            return None
        user, sep, password = creds.partition(':')
        if not sep or not user:
            return None
        sub = make_subrequest(
            env, method='GET', path=self.auth_path,
            headers={'X-Storage-User': '%s:%s' % (account, user),
                     'X-Storage-Pass': password},
            swift_source='BA')
        sub.environ['QUERY_STRING'] = ''  # else the original one is kept
        resp = sub.get_response(self.app)
        if resp.status_int != 200:
            return None
        return resp.headers.get('X-Auth-Token')


def filter_factory(global_conf, **local_conf):
    conf = dict(global_conf, **local_conf)

    def basicauth_filter(app):
        return BasicAuth(app, conf)
    return basicauth_filter
