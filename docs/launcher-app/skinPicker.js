// Смена скина: библиотека, файл, стандартный скин, лицензионный, скин Mojang.
const DEFAULT_SKINS = {steve: 'Стив', alex: 'Алекс', ari: 'Ари', efe: 'Эфе', kai: 'Кай',
  makena: 'Макена', noor: 'Нур', sunny: 'Санни', zuri: 'Зури'};

async function loadLibrary() {
  const r = await act('libSt', 'getSkinLibrary', {}, '');
  if (!r) return;
  if (!r.entries.length) say('libSt', 'Библиотека пуста');
  $('lib').replaceChildren(...r.entries.map(libRow));
}

function libRow(s) {
  const id = {skinLibraryId: s.id};
  const label = el('input', {value: s.label || '', size: 10});
  const btn = (text, onclick) => el('button', {textContent: text, onclick});
  const del = btn('Удалить');
  confirmClick(del, async () => done(await act('pickSt', 'deleteLibrarySkin', id), 'Скин удалён'));
  return el('li', {title: 'Добавлен ' + fmtDate(s.createdAt)}, skinImg(s.skinUrl), label, s.slim ? ' тонкие ' : ' ',
    btn('Применить', () => applied(act('pickSt', 'applyLibrarySkin', id))),
    btn('Переименовать', async () => done(await act('pickSt', 'renameLibrarySkin', {...id, label: label.value}), 'Переименовано')),
    btn(s.favorite ? '★' : '☆', async () => done(await act('pickSt', 'toggleFavoriteLibrarySkin', id), 'Избранное изменено')),
    del);
}

// Ответы {ok}: при false — сообщение об ошибке.
function done(r, text) {
  if (!r) return;
  say('pickSt', r.ok ? text : 'Не получилось', !r.ok);
  loadLibrary();
}

// Ответы применения {status, skinUrl, slim, error}.
async function applied(p) {
  const r = await p;
  if (!r) return;
  if (r.status === 'error') return say('pickSt', r.error || 'Ошибка', true);
  say('pickSt', 'Скин применён' + (r.error ? ': ' + r.error : ''));
  showSkin('mySkin', 'skinSt', r);
  loadLibrary();
}

const upload = (pngBase64, label) => applied(act('pickSt', 'uploadSkin', {pngBase64, slim: $('slim').checked, label}));

$('fileBtn').onclick = async () => {
  const f = await act('pickSt', 'pickSkinFile', {}, '');
  if (!f) return;
  if (!f.ok) return say('pickSt', f.error || 'Файл не выбран', !!f.error);
  upload(f.pngBase64, f.fileName.replace(/\.png$/i, ''));
};

$('defSkin').append(...Object.entries(DEFAULT_SKINS).map(([value, textContent]) => el('option', {value, textContent})));
$('defSkin').onchange = () => { $('defImg').src = `/img/default-skin-${$('defSkin').value}.png`; };
$('defSkin').onchange();
$('defBtn').onclick = async () => {
  const name = $('defSkin').value;
  try {
    const res = await fetch(`/img/default-skin-${name}.png`);
    if (!res.ok) throw new Error('Не удалось прочитать стандартный скин: HTTP ' + res.status);
    upload(btoa(String.fromCharCode(...new Uint8Array(await res.arrayBuffer()))), DEFAULT_SKINS[name]);
  } catch (e) { say('pickSt', e.message, true); }
};

$('licResetBtn').onclick = () => applied(act('pickSt', 'resetToLicenseSkin'));
$('licSaveBtn').onclick = () => applied(act('pickSt', 'saveLicenseSkin'));
$('libBtn').onclick = loadLibrary;

$('mojangBtn').onclick = async () => {
  const nick = $('mojangNick').value.trim();
  if (!nick) return say('pickSt', 'Введите ник', true);
  const r = await act('pickSt', 'getMojangSkin', {nick}, '');
  if (!r) return;
  say('pickSt', r.found ? 'Скин Mojang найден' : 'У этого ника нет скина Mojang');
  $('mojangSkin').replaceChildren(...(r.found ? [skinImg(r.skinUrl), r.slim ? ' тонкие руки' : ' обычные руки'] : []));
};

on('login', loadLibrary);
on('logout', () => $('lib').replaceChildren());
