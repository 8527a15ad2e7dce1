// 本地页面共用的脚本：页面参数、服务器请求、应用的处理器，以及登录与注册表单（login.html、index.html）。
var bridge = WebViewJavascriptBridge;
var HOST = (typeof APIHOST != 'undefined' && APIHOST) || 'https://www.vendor.example/server';

// 页面地址里的参数（s 会话、clientInfo、绑定的包 address/name/spec、location、locationName ...）
function query() {
    var q = {}, pairs = (location.search || '').replace(/^\?/, '').split('&');
    for (var i = 0; i < pairs.length; i++) {
        var k = pairs[i].indexOf('=');
        if (k > 0) q[decode(pairs[i].substring(0, k))] = decode(pairs[i].substring(k + 1));
    }
    return q;
}
function decode(v) { return decodeURIComponent(v.replace(/\+/g, ' ')); }

function call(name, data, done) { bridge.callHandler(name, data == null ? null : data, done); }
function say(text) { call('alert', text); }

// POST HOST+path（表单编码，s 与 clientInfo 在前），回复 {data: ...}；出错时提示服务器的错误信息。
function post(path, fields, done) {
    var q = query(), body = ['s=' + encodeURIComponent(q.s || ''), 'clientInfo=' + encodeURIComponent(q.clientInfo || '')];
    for (var k in fields) {
        var v = fields[k];
        if (v != null && k != 's' && k != 'clientInfo') body.push(encodeURIComponent(k) + '=' + encodeURIComponent(typeof v == 'object' ? JSON.stringify(v) : v));
    }
    var x = new XMLHttpRequest();
    x.open('POST', HOST + path, false);
    x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    x.onreadystatechange = function () {
        if (x.readyState != 4) return;
        var r = null;
        try { r = JSON.parse(x.responseText); } catch (e) { }
        if (!r || typeof r != 'object') r = {errorCode: -1, errorMsg: '网络不可用，请稍后再试'};
        if (r.errorCode) say(r.errorMsg);
        done(r);
    };
    x.send(body.join('&'));
}

// 登录与注册。表单里输入的内容在 form 中；每个按钮是一个页面函数。
var form = {};
function fillIn(field, value) { form[field] = value; }
// 从添加新包进入时（地址里有 address），登录或注册同时绑定这个包
function withBag(f) {
    var q = query();
    if (q.address) { f.address = q.address; f.bagName = q.name; f.spec = q.spec; }
    return f;
}
function loggedIn(r) {
    if (r.errorCode) call('hideLoading');
    else call('login', JSON.stringify(r.data));
}
function doLogin(account, password) {
    if (account != null) form.account = account;
    if (password != null) form.password = password;
    if (!form.account || !form.password) return say('请输入账号和密码');
    call('loading', '正在登录...');
    post('/user.login', withBag({account: form.account, password: form.password}), loggedIn);
}
function showRegister() { call('autoComplete', 'register'); }
function showLogin() { call('autoComplete', 'login'); }
function sendCode(mobile) {
    if (mobile != null) form.mobile = mobile;
    post('/user.sendVerification', {mobile: form.mobile, isRegister: true}, function (r) { if (!r.errorCode) say('验证码已发送'); });
}
function chooseContact() { call('getContact'); }
function doRegister(mobile, password, code, name) {
    fillIn('mobile', mobile); fillIn('password', password); fillIn('code', code); fillIn('name', name);
    call('loading', '正在注册中...');
    submitRegister();
}
// 注册：表单的手机号、密码、验证码、昵称、紧急联系人，可选的场景标签（与当前位置一起保存为场景）
function submitRegister() {
    var q = query(), f = withBag({mobile: form.mobile, password: form.password, code: form.code, name: form.name || form.mobile,
        name2: form.name2, mobile2: form.mobile2});
    if (form.tag && q.location) { f.tag = form.tag; f.location = q.location; f.locationName = q.locationName; }
    post('/user.register', f, function (r) {
        if (!r.errorCode) call('autoComplete', 'success');
        loggedIn(r);
    });
}
bridge.registerHandler('User.register', function () { submitRegister(); });
bridge.registerHandler('User.setContact', function (data) {
    var c = JSON.parse(data) || {};
    form.mobile2 = c.phone;
    form.name2 = c.name;
});
